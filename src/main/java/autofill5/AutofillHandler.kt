/*
 * Answers the platform autofill service's fill and save requests. A fill request runs on a
 * background coroutine that parses the newest view structure. It fails for the app's own package
 * or when no hints are recognized. Otherwise it replies with an authentication dataset, plus
 * account datasets matched by domain when username hints exist and an authenticator is available.
 * The shared job field holds at most one fill job, and a new request or the platform's
 * cancellation cancels the previous one. A save request is handled synchronously by starting a
 * capture activity.
 */
package autofill5

import account.AccountRepository
import accounts.Account
import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import autofill.AutofillDatasetBuilder
import autofill.FillResponseFactory
import autofill2.AutofillIntentFactory
import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure
import com.lantavia.loki_mobile_plugin.presentation.AuthenticationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AutofillHandler(private val intentSenderBuilder: AutofillIntentFactory, private val datasetBuilder: AutofillDatasetBuilder){
    private var job: Job? = null
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    fun handleAutofill(hasAvailableAuthenticator: Boolean, activityName: String, packageName: String, request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback){
        // The listener reads the job field when it fires, so it cancels whichever job is current
        // at that moment.
        cancellationSignal.setOnCancelListener(::cancelJob)
        job?.cancel()
        job = scope.launch {
            // The last fill context holds the most recent structure for this request.
            val structure = request.fillContexts.last().structure
            val componentName = structure.activityComponent
            // Requests coming from this application itself are not autofilled.
            if (componentName.packageName == packageName) {
                callback.onFailure(null)
                return@launch
            }
            val parsedStructure = ParsedStructure.create(structure)
            // Generate datasets from parsed structure.
            if (!parsedStructure.hasRecognizedHints()) {
                callback.onFailure(null)
                return@launch
            }
            val datasets = mutableListOf<Dataset>()
            // The authentication dataset is always added first, before any account datasets.
            datasets.add(datasetBuilder.buildAuthDataset(request,parsedStructure,intentSenderBuilder.createAutofillIntentSender(activityName,parsedStructure)))
            if(parsedStructure.hasUsernameHints() && hasAvailableAuthenticator){
                // Web pages use the URL host and apps use the second package segment, so
                // "com.example.app" gives "example".
                val domain = if (parsedStructure.webDomain != null) Uri.parse("https://${parsedStructure.webDomain}").host else parsedStructure.packageName.split(".")[1]
                // For web pages, a leading "m." is dropped, so "m.example.com" becomes
                // "example.com".
                val domainWithoutSubdomain = if(parsedStructure.webDomain != null && domain?.startsWith("m.")== true) domain.substring(2) else domain
                Account.filterByUrl(AccountRepository.copyAccounts(),domainWithoutSubdomain?:"",5).forEach { account ->
                    datasetBuilder.buildAccountDataset(request,packageName,account,parsedStructure,intentSenderBuilder.createPasswordSaveIntentSender(AuthenticationActivity::class.java.name,parsedStructure,account.name,account.username,account.password))?.let { datasets.add(it) }
                }

            }
            val response = FillResponseFactory().buildResponse(datasets,parsedStructure,request.flags)
            callback.onSuccess(response)
        }
    }

    fun handleSaveRequest(context: Context,activityName: String, request: SaveRequest, callback: SaveCallback){
        val structure = request.fillContexts.last().structure
        val parsedStructure = ParsedStructure.create(structure)
        // Nothing was parsed to save, so no capture activity is started.
        if (parsedStructure.autofillIds.isEmpty()) {
            callback.onFailure(null)
            return
        }
        context.startActivity(
            intentSenderBuilder.createCaptureDataIntent(activityName,parsedStructure)
        )
        // Success is reported once the activity is started, before the user has saved anything.
        callback.onSuccess()
    }
    private fun cancelJob(){
        job?.cancel()
    }
}

/*
 * Assembles the FillResponse returned to the autofill framework. buildResponse adds the given
 * datasets and then calls addSaveInfo. addSaveInfo may attach the parsed structure as client
 * state, along with a SaveInfo that asks the system to offer saving username or password data. The
 * save type comes from each parsed field's autofillType, and apps in facebookPackages get a
 * different save trigger.
 */
package autofill

import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveInfo
import android.view.autofill.AutofillId
import android.os.Bundle
import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

class FillResponseFactory {
    val browserPackages = listOf(
        "com.android.chrome",
        "com.brave.browser",
        "com.duckduckgo.mobile.android",
        "com.microsoft.emmx",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.gx",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
        "com.opera.touch",
        "com.sec.android.app.sbrowser",
        "com.vivaldi.browser",
        "org.chromium.chrome",
        "org.mozilla.fenix",
        "org.mozilla.fenix.nightly",
        "org.mozilla.fennec_aurora",
        "org.mozilla.fennec_fdroid",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.reference.browser",
        "org.mozilla.rocket",
        "org.torproject.torbrowser",
    )

    /**
     * Apps in this list get FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE added to the save flags in
     * addSaveInfo.
     */
    val facebookPackages = listOf("com.facebook.katana")

    fun addSaveInfo(
        parsedStructure: ParsedStructure,
        fillResponse: FillResponse.Builder,
        fillRequestFlags: Int
    ) {
        // Kotlin binds the infix and tighter than !=, so this reads (flags and COMPAT) != COMPAT.
        // Save info is therefore added below Android 10, or when the request is not a
        // compatibility-mode one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || fillRequestFlags and FillRequest.FLAG_COMPATIBILITY_MODE_REQUEST != FillRequest.FLAG_COMPATIBILITY_MODE_REQUEST) {
            val clientState = Bundle()
            // The structure is stored as a Parcelable under parsed_structure and replaces any
            // client state set earlier, including the empty bundle from buildResponse.
            clientState.putParcelable("parsed_structure", parsedStructure)
            fillResponse.setClientState(clientState)
            var saveInfoType = 0
            for (field in parsedStructure.parsedFields) {
                if (field.autofillType == "website_password_username") {
                    saveInfoType = saveInfoType or SaveInfo.SAVE_DATA_TYPE_USERNAME
                }
                if (field.autofillType == "website_password_password") {
                    saveInfoType = saveInfoType or SaveInfo.SAVE_DATA_TYPE_PASSWORD
                }
            }

            // A form with neither username nor password fields keeps the client state but gets no
            // SaveInfo.
            if (saveInfoType == 0) {
                return
            }
            // Example: a username field plus a password field give USERNAME or PASSWORD, which
            // fails the equality below, so the type becomes plain PASSWORD with flags 0. A lone
            // username field on Android 9 also becomes PASSWORD.
            var saveInfoFlag = 0
            // Only a lone username field on Android 10+ keeps the username type (with a delayed save);
            // every other form is saved as a password
            if (saveInfoType == SaveInfo.SAVE_DATA_TYPE_USERNAME && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveInfoFlag = SaveInfo.FLAG_DELAY_SAVE
            } else {
                saveInfoType = SaveInfo.SAVE_DATA_TYPE_PASSWORD
            }
            if (facebookPackages.contains(parsedStructure.packageName)) {
                saveInfoFlag = saveInfoFlag or SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE
            }
            // Every autofill id in the structure is passed as a required id.
            val builder = SaveInfo.Builder(
                saveInfoType,
                parsedStructure.autofillIds.toTypedArray<AutofillId>()
            )
                .setFlags(saveInfoFlag)
            fillResponse.setSaveInfo(builder.build())
        }
    }

    fun buildResponse(
        datasets: List<Dataset>,
        parsedStructure: ParsedStructure,
        fillRequestFlags: Int
    ): FillResponse {
        val responseBuilder = FillResponse.Builder()
        if (datasets.isNotEmpty()) {
            for (dataset in datasets) {
                responseBuilder.addDataset(dataset)
            }
        }

        // With no datasets, an empty client state bundle is set so the builder has something set,
        // since FillResponse.Builder.build() throws when nothing at all was set.
        if (datasets.isEmpty()) {
            responseBuilder.setClientState(Bundle())
        }
        // Runs after the datasets are added, so its client state, when added, replaces the empty
        // bundle.
        addSaveInfo(parsedStructure, responseBuilder, fillRequestFlags)
        return responseBuilder.build()
    }

}

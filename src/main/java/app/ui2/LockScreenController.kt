/*
 * Drives the app lock screen shown over a locked package. show reads the locked package from the
 * engine, binds the views of a ViewProvider and connects the keypad and the hardware keys to
 * PinKeyListener, which builds the PIN one digit at a time and checks it after every key. PIN and
 * biometric results go through onUnlockSucceeded, which reports to the engine and resets the
 * stored counters, or through onUnlockFailed, which may start the camera after repeated failures
 * and, for PINs, may start a lockout countdown overlay. TrustedDeviceStore holds the counters and
 * the countdown's start time, so a countdown resumes with only its remaining time when the screen
 * is shown again. show must run first because it binds the lateinit views, and onContainerChanged
 * undoes it by cancelling the timer, stopping the camera lifecycle and detaching the biometric
 * observer.
 */
package app.ui2

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry

import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.sphoto.CameraXUtils
import com.bd.android.shared.sphoto.ISPhotoContainer
import com.bd.android.shared.sphoto.SPhotoManager
import com.bd.android.shared.stats.StatsUtils
import com.bd.android.shared.ui.Utils
import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.applock.sdk.internal.PhotoTakenReceiver
import com.lantavia.applock.sdk.internal.PollingService
import com.lantavia.applock.sdk.internal.ui.LinkEnabledTextView
import com.lantavia.evrovio.sdk.core.EvroVioProvider

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

import androidx.camera.lifecycle.ProcessCameraProvider

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import applockres.R

import antitheft2.AppLockHelper
import antitheft2.BiometricsPrompt
import antitheft2.BiometricsRepositoryProvider
import antitheft2.TrustedDeviceStore

import applock.engine.ApplockEngine

import app.module2.ViewProvider

import connect.login.PdiBuilder

import androidx.core.content.ContextCompat

import com.squareup.phrase.Phrase
import androidx.core.text.HtmlCompat

/**
 * As ISPhotoContainer it gives the photo manager the preview frame of the current container and
 * reports the APPLOCK screen.
 */
class LockScreenController(pContext: Context, engine: ApplockEngine) :
    ISPhotoContainer {
    private val TAG = "al-ui-LockUiHelperKt"
    private lateinit var appNameText: TextView
    lateinit var eyeButton: View

    private lateinit var hyperlinkText: LinkEnabledTextView
    private lateinit var hyperlinkShortText: TextView
    private var contentHelper: KeypadController? = null
    var pinInput: EditText? = null
    /**
     * Digits typed so far, kept apart from pinInput's text so bindViews and showLock can restore
     * them after a rebind, and checked against the stored password after every key.
     */
    var pin = ""
    /**
     * Survives rebinds because bindViews reapplies it through applyPasswordVisibility.
     */
    var passwordVisible = false

    /**
     * Assigned only in the init block at the end of the class, after every property initializer
     * has run, so no initializer above may read it.
     */
    var context: Context

    var container: ViewProvider? = null
    private var appPackage: String? = null

    var imageCapture: ImageCapture? = ImageCapture.Builder().setCaptureMode(1).build()

    private lateinit var closeButton: ImageButton

    private lateinit var overlay: View
    private lateinit var overlayHyperlink: LinkEnabledTextView
    private lateinit var overlayMessage: TextView
    /**
     * Non-null only while a countdown runs; onFinish and onContainerChanged set it back to null,
     * and startOverlayCountdown creates a timer only when it is null.
     */
    private var overlayTimer: CountDownTimer? = null
    private lateinit var photoContainer: View
    private lateinit var photoPreview: PreviewView
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Its enabled flag is how hideLock, the countdown, onFinish and showLock block or allow PIN
     * entry from both the keypad and the root view's keys.
     */
    val keyListener = PinKeyListener()

    /**
     * Created on first use, so a controller that is never shown never builds a lifecycle registry.
     */
    private val lazyLifecycle = lazy { LifecycleHolder() }

    private val lifecycleHolder: LifecycleHolder
        get() = lazyLifecycle.value

    private val sharedPhotoManager = SPhotoManager.getInstance()

    var engine: ApplockEngine? = engine

    private var photoManager = SPhotoManager.getInstance()

    /**
     * Standalone lifecycle owner that startCamera passes to CameraXUtils; show starts it and
     * onContainerChanged stops it.
     */
    class LifecycleHolder : LifecycleOwner {
        // Must be declared before lifecycle, because property initializers run in order and
        // lifecycle reads this lazy value while it is being initialized.
        private val lazyOwner = lazy { LifecycleRegistry(this) }
        private val lifecycleOwner: LifecycleRegistry get() = lazyOwner.value
        override val lifecycle: Lifecycle = lifecycleOwner
        // ON_START moves a new registry from INITIALIZED through CREATED to STARTED, so the holder
        // is already started when it is first used.
        init {
            lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun startLifecycle() = lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_START)
        fun stopLifecycle() = lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    companion object {
        /**
         * Used only as the data of the VIEW intent in isDefaultBrowserLocked, to find the apps
         * that handle web links.
         */
        const val BROWSER_LOCK_CHECK_URL = "http://www.google.com"
    }

    /**
     * Clears only the fields; pinInput keeps its text until the next bindViews, showLock or key
     * press writes pin back into it.
     */
    fun resetState() {
        pin = ""
        passwordVisible = false

        // The stats call runs one second later on the main thread, not during the reset.
        Handler(context.mainLooper).postDelayed({
            StatsUtils.onAppLock(-1)
        }, 1000)
    }

    /**
     * Returns true when any activity that resolves a web VIEW intent belongs to the package now
     * locked. If appPackage is null, no package name can match and the result is false.
     */
    fun isDefaultBrowserLocked(): Boolean {
        val pm = context.getPackageManager()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(BROWSER_LOCK_CHECK_URL))

        // Retrieve the apps that can open a web link
        val appList =
            pm.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY
            )

        for (info in appList) {
            val defaultBrowsers = info.activityInfo
            if (defaultBrowsers != null) {
                val pname = defaultBrowsers.packageName
                if (pname != null) {
                    // Check if this package is locked
                    if (pname == appPackage) {
                        // Browser locked, we do not follow retrieve pin link
                        BDUtils.logDebugDebug(
                            TAG,
                            "browser locked :$appPackage, not following retrieve pin link"
                        )
                        PollingService.logTagged(
                            TAG,
                            "browser locked :$appPackage, not following retrieve pin link"
                        )
                        return true
                    }
                }
            }
        }
        return false
    }

    fun updateHyperlinks() {
        // Set before setClickable below, because setOnClickListener makes a view clickable again,
        // and the locked-browser branch must be able to turn that off.
        overlayHyperlink.setOnClickListener { _ -> goHomeDelayed(false) }
        val centralUrl: String = context.getString(R.string.defaultCentralUrl)
        // A link opened while the browser itself is locked would land on another lock screen, so
        // that case shows the full address as plain text.
        if (isDefaultBrowserLocked()) {
            // Browser locked: full link text, not clickable
            hyperlinkText.setVisibility(View.VISIBLE)
            hyperlinkShortText.setVisibility(View.GONE)

            overlayHyperlink.setClickable(false)
            val linkText = Phrase
                .from(context, R.string.centralUrlTemplate)
                .put("central_url", centralUrl)
                .put("central_url_long", centralUrl)
                .format().toString()
            hyperlinkText.setText(HtmlCompat.fromHtml(linkText, 0))
            overlayHyperlink.setText(HtmlCompat.fromHtml(linkText, 0))
        } else {
            // Short, clickable link text

            hyperlinkText.setVisibility(View.GONE)
            hyperlinkShortText.setVisibility(View.VISIBLE)
            overlayHyperlink.setClickable(true)
            val linkText = Phrase
                .from(context, R.string.centralUrlShortTemplate)
                .put("central_url_long", centralUrl)
                .format().toString()
            // The short template fills only central_url_long; LinkFormatter turns its HTML into
            // links on both the main and the overlay text.
            LinkFormatter.setHtmlLinks(hyperlinkShortText, linkText)
            LinkFormatter.setHtmlLinks(overlayHyperlink, linkText)
        }
    }

    /**
     * Undoes show for the current container only; calls for any other holder are ignored.
     */
    fun onContainerChanged(holder: ViewProvider) {
        if (holder != container) {
            return
        }

        if (holder.isEnabled) {
            // Mirrors show, which registered biometricCallback only when disableLockIfSafe
            // returned true, so the observer is removed under the same condition.
            if (BiometricsPrompt.disableLockIfSafe(context)) {
                BiometricsRepositoryProvider.repository.setShouldShowPrompt(false)
                BiometricsRepositoryProvider.repository.biometricState
                    .removeObserver(biometricCallback)
            }
        }

        // Cancelling drops the timer, but unlockTimeoutLastCheck stays stored, so the next show
        // resumes the countdown with its remaining time.
        overlayTimer?.cancel()
        overlayTimer = null
        lifecycleHolder.stopLifecycle()
    }

    fun show(holder: ViewProvider?) {
        // Read before bindViews, which uses appPackage for the icon, the app name and the browser
        // check.
        appPackage = engine?.getLockedPackage()

        container = holder
        val view = holder?.getView()
        lifecycleHolder.startLifecycle()
        // A null holder throws here, after container has already been set to null.
        bindViews(view!!)
        // Enables input before the timeout check, so that startOverlayCountdown can then disable
        // it again while a lockout is active.
        showLock()
        if (TrustedDeviceStore.getInstance().isUnlockTimeoutActive) {
            startOverlayCountdown()
        } else if (container?.isEnabled == true) {
            if (BiometricsPrompt.disableLockIfSafe(context)) {
                setLockEnabled()
                BiometricsRepositoryProvider.repository.biometricState
                    .observeForever(biometricCallback)
            }
        }
        Executors.newSingleThreadExecutor()
    }

    /**
     * Blocks input without hiding any view; showLock undoes it.
     */
    fun hideLock() {
        contentHelper?.setKeypadEnabled(false)
        keyListener.enabled = false
    }

    private inner class OverlayCountdownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Seconds are truncated, so 29,500 ms left shows as 29.
            val timeLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
            overlayMessage.text = context.resources.getString(
                R.string.unlockCountdown, timeLeft
            )
        }

        override fun onFinish() {
            overlay.visibility = View.GONE
            // Setting the start time to 0 makes the next startOverlayCountdown begin a full
            // interval instead of resuming.
            TrustedDeviceStore.getInstance().unlockTimeoutLastCheck = 0
            pinInput?.setText("")
            keyListener.enabled = true
            pin = ""
            applyPasswordVisibility(false)
            engine?.onConfigurationChanged()
            // Cleared last so a later startOverlayCountdown can create a new timer.
            overlayTimer = null
        }
    }

    fun setupEyeButton() {
        eyeButton.setOnClickListener { _ ->
            applyPasswordVisibility(passwordVisible.not())
        }
    }

    /**
     * A package the package manager cannot resolve leaves appInfo null, and the label is then not
     * set.
     */
    fun setupAppName() {
        val packageManager = context.packageManager
        var appInfo: ApplicationInfo? = null
        try {
            val pkg = appPackage
            if (pkg != null) {
                appInfo = packageManager.getApplicationInfo(pkg, 0)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        val isAccessibilityMode = isAccessibilityEnabled(context)

        // The name is set and given accessibility focus only for screen reader users, so it is
        // announced first.
        if (isAccessibilityMode && appInfo != null) {
            appNameText.setText(packageManager.getApplicationLabel(appInfo))

            appNameText.postDelayed({
                appNameText.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                    null
                )
            }, 100)
        }
    }

    /**
     * After 200 ms on the main thread, input is blocked and the engine is told the lock screen was
     * cancelled; goHome also sends the user to the launcher, which the close button and back key
     * do but the hyperlinks do not.
     */
    fun goHomeDelayed(goHome: Boolean) {
        Handler(context.mainLooper).postDelayed({
            hideLock()
            if (goHome) {
                SharedUtils.goHome(context)
            }
            engine?.onCancelLockScreen()
        }, 200)
    }

    fun setLockEnabled() {
        BiometricsRepositoryProvider.repository.setShouldShowPrompt(true)
    }

    /**
     * Keeps passwordVisible, the text masking, the eye icon and, for screen readers, the button's
     * spoken description in step.
     */
    fun applyPasswordVisibility(isVisible: Boolean) {
        if (isVisible) {
            // A null transformation shows the digits as typed; PasswordTransformationMethod masks
            // them.
            pinInput?.transformationMethod = null
            eyeButton.findViewById<ImageView>(R.id.eyeIcon)!!
                .setImageResource(R.drawable.ic_eye_off)
            passwordVisible = true
            if (isAccessibilityEnabled(context)) {
                eyeButton.setContentDescription(
                    context.getString(R.string.hidePasswordDescription)
                )
            }
        } else {
            passwordVisible = false
            pinInput?.transformationMethod = PasswordTransformationMethod.getInstance()
            eyeButton.findViewById<ImageView>(R.id.eyeIcon)!!
                .setImageResource(R.drawable.ic_eye_on)
            if (isAccessibilityEnabled(context)) {
                eyeButton.setContentDescription(
                    context.getString(R.string.showPasswordDescription)
                )
            }
        }
    }

    /**
     * Looks up every view the controller uses and sets up its state; the views fetched with !!
     * must exist in the layout or this throws.
     */
    private fun bindViews(view: View) {

        val iconainView = view.findViewById<ImageView>(R.id.appIcon)
        val tdScreenView = view.findViewById<ImageView>(R.id.logo)
        pinInput = view.findViewById(R.id.pinField)

        val isAccessibilityMode = isAccessibilityEnabled(context)

        // With a screen reader on, the field can take accessibility focus but cannot be edited or
        // clicked, so entry goes only through the keypad.
        if (isAccessibilityMode && pinInput != null) {
            pinInput!!.isFocusable = true
            pinInput!!.isFocusableInTouchMode = false
            pinInput!!.isClickable = false
            pinInput!!.isLongClickable = false
            pinInput!!.isEnabled = false

            pinInput!!.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

            pinInput!!.contentDescription =
                context.resources.getString(R.string.pinFieldDescription)

            pinInput!!.accessibilityDelegate = object :
                View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)

                    // Reported as a plain View with no text or hint, so the screen reader reads
                    // the description set in onKey, which gives the digit count, and never the
                    // digits.
                    info.className = "android.view.View"

                    info.text = null
                    info.hintText = null
                    info.isEnabled = true
                    info.contentDescription = pinInput?.contentDescription

                    // Remove the interactive actions for this node
                    val actions = listOf(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK,
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK,
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT,
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS
                    )
                    // Removing these actions stops the screen reader from offering a tap or focus
                    // on the disabled field.
                    for (action in actions) {
                        info.removeAction(action)
                    }
                }
            }
        }

        val keypadView = view.findViewById<View>(R.id.keypad)
        contentHelper = KeypadController(keypadView, keyListener)

        // The root view gets the same listener, so hardware keys go through PinKeyListener too.
        view.setOnKeyListener(keyListener)

        appNameText = view.findViewById(R.id.appName)!!
        eyeButton = view.findViewById(R.id.eyeButton)!!
        closeButton = view.findViewById(R.id.closeButton)!!

        // Restores digits typed before a rebind.
        pinInput?.setText(pin)

        hyperlinkText = view.findViewById(R.id.hyperlink)!!
        hyperlinkShortText = view.findViewById(R.id.hyperlinkShort)!!
        hyperlinkShortText.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                goHomeDelayed(false)
            }
        })

        overlay = view.findViewById(R.id.overlay)!!
        overlayHyperlink = overlay.findViewById(R.id.overlayHyperlink)!!
        overlayMessage = overlay.findViewById(R.id.overlayMessage)!!

        photoContainer = view.findViewById(R.id.photoContainer)!!
        photoPreview = photoContainer.findViewById(R.id.photoPreview)!!

        // Needs the hyperlink and overlay views bound above.
        updateHyperlinks()

        Utils.setAppIconToImageView(context, appPackage, iconainView)
        Utils.setAppIconToImageView(context, context.packageName, tdScreenView)

        setupAppName()
        // Needs eyeButton bound above, and reapplies the stored mask state to the new field.
        applyPasswordVisibility(passwordVisible)
        setupEyeButton()

        closeButton.setOnClickListener { goHomeOnBlockedExit() }
    }

    /**
     * Builds pin from key presses and checks it after each change. Returning false lets the key
     * pass on to other handlers; returning true consumes it.
     */
    inner class PinKeyListener : View.OnKeyListener {
        var enabled = true

        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            if (!enabled) {
                return false
            }
            // Acting only on key release keeps each press from counting twice.
            if (event.action != KeyEvent.ACTION_UP) {
                return false
            }
            val unicodeChar: Char
            // Keys with no character give code point 0, which maps to a character outside
            // '0'..'9'; invalid code points throw and are replaced by a space, which the else
            // branch also rejects.
            unicodeChar = try {
                Character.toChars(event.unicodeChar)[0]
            } catch (e: IllegalArgumentException) {
                ' '
            }
            val numericChar: Char = event.number // may be a number
            var divergentKeyPress = false
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    goHomeOnBlockedExit()
                    return true
                }

                // Deleting from an empty pin leaves it empty.
                KeyEvent.KEYCODE_DEL -> {
                    if (pin.length > 0) {
                        pin = pin.substring(0, pin.length - 1)
                    } else {
                        pin = ""
                    }
                    // Marks the change as a deletion, so reaching the password length by deleting
                    // does not count as a failed attempt.
                    divergentKeyPress = true
                }

                KeyEvent.KEYCODE_0 -> {
                    pin += "0"
                }

                KeyEvent.KEYCODE_1 -> {
                    pin += "1"
                }

                KeyEvent.KEYCODE_2 -> {
                    pin += "2"
                }

                KeyEvent.KEYCODE_3 -> {
                    pin += "3"
                }

                KeyEvent.KEYCODE_4 -> {
                    pin += "4"
                }

                KeyEvent.KEYCODE_5 -> {
                    pin += "5"
                }

                KeyEvent.KEYCODE_6 -> {
                    pin += "6"
                }

                KeyEvent.KEYCODE_7 -> {
                    pin += "7"
                }

                KeyEvent.KEYCODE_8 -> {
                    pin += "8"
                }

                KeyEvent.KEYCODE_9 -> {
                    pin += "9"
                }

                else -> {
                    // Other keys count only when they yield a digit through event.number or their
                    // character; anything else is passed on.
                    if (numericChar in '0'..'9') {
                        pin += numericChar
                    } else if (unicodeChar in '0'..'9') {
                        pin += unicodeChar
                    } else {
                        return false
                    }
                }
            }
            // Checked after every change, so a correct PIN unlocks as soon as its last digit is
            // typed.
            if (SharedUtils.passwordMatches(pin)) {
                val appId = EvroVioProvider.appId
                // The password is sent only when an app id exists and getPasswordSync returns
                // false.
                if (appId != null && !SharedUtils.getPasswordSync()) {
                    val pdi = PdiBuilder.getPdi(appId)
                    SharedUtils.sendAppPasswordAsync(context, pin, appId, pdi)
                }
                StatsUtils.onAppLock(1)
                onUnlockSucceeded(UnlockType.PIN)
            } else if (SharedUtils.getPassLen() > 0) {
                // With a password length of 4, typing 1,2,3,9 counts one failure at the fourth
                // digit; the pin is not cleared, so a fifth digit makes five digits and counts
                // nothing.
                if (pin.length == SharedUtils.getPassLen() && !divergentKeyPress) {
                    TrustedDeviceStore.getInstance().incrementApplockFailedAttempts()
                    StatsUtils.onAppLock(0)
                    onUnlockFailed(UnlockType.PIN)
                }
                // Pins of 8 or more digits are cleared, so in the example above typing 5,6,7,8
                // after the failure clears the field at the eighth digit.
                if (pin.length >= 8) {
                    pin = ""
                }
            }
            pinInput?.setText(pin)

            val isAccessibilityMode = isAccessibilityEnabled(context)

            if (isAccessibilityMode) {
                // Announces how many digits are entered, never the digits themselves.
                if (pin.isEmpty()) {
                    pinInput?.contentDescription =
                        context.resources.getString(R.string.pinFieldDescription)
                } else {
                    pinInput?.contentDescription =
                        context.resources.getString(R.string.pinFieldDescriptionCount, pin.length)

                }
            }
            return true
        }
    }

    /**
     * Resets the counter only when it is above zero.
     */
    fun clearFailedAttempts() {
        if (TrustedDeviceStore.getInstance().applockFailedAttempts > 0) {
            TrustedDeviceStore.getInstance().resetApplockFailedAttempts()
        }
    }

    /**
     * Blocks the keys and the biometric prompt while the overlay is shown.
     */
    fun startOverlayCountdown() {
        keyListener.enabled = false
        BiometricsRepositoryProvider.repository.setShouldShowPrompt(false)
        overlay.visibility = View.VISIBLE
        var lastCheck = TrustedDeviceStore.getInstance().unlockTimeoutLastCheck
        val currentTime = SystemClock.elapsedRealtime()
        var timeout = TrustedDeviceStore.checkIntervalMillis
        // A stored value of 0 means no countdown is running, so the current time is stored and the
        // full interval is used.
        if (0L == lastCheck) {
            lastCheck = currentTime
            TrustedDeviceStore.getInstance().unlockTimeoutLastCheck = lastCheck
        } else {
            // Resumes with the remaining time: with a 30,000 ms interval, a start at 10,000 ms and
            // now at 22,000 ms, timeout is 30,000 + (10,000 − 22,000) = 18,000 ms, shown as 18
            // seconds.
            timeout += lastCheck - currentTime
        }
        overlayMessage.text = context.resources.getString(
            R.string.unlockCountdown,
            TimeUnit.MILLISECONDS.toSeconds(timeout)
        )
        // If a timer is already running it keeps going; only the message is refreshed.
        if (overlayTimer == null) {
            val timer = OverlayCountdownTimer(timeout, 1000)
            overlayTimer = timer
            timer.start()
        }
    }

    /**
     * Requires touch exploration as well as an enabled service, so services that do not read the
     * screen by touch do not count.
     */
    fun isAccessibilityEnabled(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
    }

    fun goHomeOnBlockedExit() {
        val am =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // While the screen is pinned, the back key and close button leave the lock screen in
        // place.
        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
            // Screen pinned, stay on the lock screen
        } else {
            goHomeDelayed(true)
        }
    }

    /**
     * Failures are recorded only for a known package. With photos enabled, the first two failures
     * post an unlock event, and the third starts the camera and resets the photo counter without
     * posting one.
     */
    fun onUnlockFailed(src: UnlockType) {
        val pkg = appPackage
        if (pkg != null) {
            if (photoManager.isEnabled(SPhotoManager.Screen.APPLOCK)) {
                TrustedDeviceStore.getInstance().incrementSpmFailedAttempts()
                if (TrustedDeviceStore.getInstance().spmFailedAttempts >= 3) {
                    PhotoTakenReceiver.setUnlockType(src)
                    startCamera(photoPreview.surfaceProvider)
                    TrustedDeviceStore.getInstance().resetSpmFailedAttempts()
                } else {
                    AppLockHelper.postUnlockEvent(pkg, false, null, src)
                }
            } else {
                AppLockHelper.postUnlockEvent(pkg, false, null, src)
            }
        }

        // Only PIN failures can start the lockout countdown; biometric failures never do.
        if (src == UnlockType.PIN) {
            if (TrustedDeviceStore.getInstance().tryIncrementUnlockTimeout()) {
                startOverlayCountdown()
            }
        }
    }

    /**
     * Also resets the failed-attempt and unlock-timeout counters, so the next failure starts
     * counting from zero.
     */
    fun onUnlockSucceeded(src: UnlockType) {
        if (photoManager.isEnabled(SPhotoManager.Screen.APPLOCK)) {
            photoManager.onPassedLockScreen(
                SPhotoManager.Screen.APPLOCK,
                appPackage
            )
        }
        ApplockEngine.onSuccessfulUnlock(appPackage, src)
        clearFailedAttempts()
        TrustedDeviceStore.getInstance().resetUnlockTimeoutCount()
    }

    fun startCamera(previewView: Preview.SurfaceProvider) {
        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(context)
        // The provider comes from a future, and the binding runs on the main executor because
        // CameraX binds use cases on the main thread.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            cameraProvider = cameraProviderFuture.get()

            CameraXUtils.bindCameraUseCases(
                lifecycleHolder, cameraProvider, previewView, sharedPhotoManager,
                imageCapture, true, appPackage, 0, context
            )
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Undoes hideLock and restores the field from pin; show calls it before deciding whether a
     * countdown is active.
     */
    fun showLock() {
        contentHelper?.setKeypadEnabled(true)
        if (pinInput != null) {
            pinInput!!.setText(pin)
        }
        keyListener.enabled = true
    }

    /**
     * Throws if there is no container, no view or no previewFrame in the layout.
     */
    override fun getPreviewFrame(): FrameLayout {
        return container?.getView()?.findViewById(R.id.previewFrame)!!
    }

    override fun getScreen(): SPhotoManager.Screen {
        return SPhotoManager.Screen.APPLOCK
    }

    override fun onPhotoSuccess() {

    }

    override fun onPhotoCancel() {

    }

    // 1: biometric unlock succeeded, 3: biometric unlock failed
    private val biometricCallback = Observer<Int> { result ->
        when (result) {
            // After handling, the state is set to 0, a value neither case matches, so the same
            // result is not handled again when the observer is attached on the next show.
            1 -> {
                onUnlockSucceeded(UnlockType.BIOMETRICS)
                BiometricsRepositoryProvider.repository.setBiometricState(0)
            }

            3 -> {
                onUnlockFailed(UnlockType.BIOMETRICS)
                BiometricsRepositoryProvider.repository.setBiometricState(0)
            }
        }
    }

    /**
     * The only place context is assigned.
     */
    init {

        context = pContext

    }
}

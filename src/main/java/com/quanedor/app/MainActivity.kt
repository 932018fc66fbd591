/*
 * Hosts a web dashboard in a WebView and exposes a JavaScript bridge that lets the page drive
 * native features: test speech, voice settings, payment history, the daily summary, wake-up
 * alarms, caller-name announcements and a native Google sign-in. onCreate syncs both schedulers,
 * starts a TextToSpeech engine and sets the Compose content. onResume bumps permissionRefresh, so
 * Screen re-reads the listener, battery and notification checks and redraws the setup banner. The
 * bridge is attached while the WebView is on the allowlisted https host and removed when a
 * main-frame navigation leaves it. Result launchers feed back into permissionRefresh, the wake-up
 * scheduler and the WebView file chooser callback.
 */
package com.quanedor.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Holds one speakTest call made before the engine finished initialising, so the init callback
     * can replay it.
     */
    private data class TestSpeechRequest(
        val text: String,
        val langTag: String,
        val rate: Float,
        val pitch: Float
    )

    /**
     * Null before onCreate and after onDestroy; speakTest then returns without doing anything.
     */
    private var testTts: TextToSpeech? = null
    private var testTtsReady = false
    /**
     * Only the latest early request is kept: a newer call overwrites it, and stopTestSpeech clears
     * it.
     */
    private var pendingTestSpeech: TestSpeechRequest? = null
    /**
     * Used only as a recomposition key. Each increment makes the remember(refresh) blocks in
     * Screen recompute the three permission checks.
     */
    private val permissionRefresh = mutableIntStateOf(0)
    /**
     * The view that may receive a sign-in result. startGoogleSignIn compares it by identity after
     * the sign-in, so a replaced or disposed view gets nothing.
     */
    internal var authPortal: WebView? = null
    /**
     * Blocks a second concurrent sign-in. It is set inside runOnUiThread and cleared in a
     * lifecycleScope coroutine, so both happen on the main thread.
     */
    private var googleSignInRunning = false
    /**
     * Whatever the settings screen returns, the scheduler is re-synced so it sees the current
     * exact-alarm grant.
     */
    private val wakeupAlarmPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { WakeupAlarmScheduler.sync(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DailySummaryScheduler.sync(this)
        WakeupAlarmScheduler.sync(this)
        // On success, a queued request is replayed. On failure testTtsReady stays false, so later
        // speakTest calls keep queuing and nothing is spoken.
        testTts = TextToSpeech(this) { status -> 
            testTtsReady = status == TextToSpeech.SUCCESS
            if (testTtsReady) pendingTestSpeech?.let { request -> 
                pendingTestSpeech = null
                speakTest(request.text, request.langTag, request.rate, request.pitch)
            }
        }
        setContent { 
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF10B981))) { 
                Surface(Modifier.fillMaxSize(), color = Color(0xFF04140E)) { 
                    Screen() 
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings screens opened from the banner return no result, so permissions are re-checked
        // whenever the activity comes back.
        permissionRefresh.intValue++
        WakeupAlarmScheduler.sync(this)
    }

    /**
     * Requests pass through in order. With no engine they are dropped. While the engine is not
     * ready they are queued. If IndianVoicePreferences.configure fails, nothing is spoken.
     * Otherwise QUEUE_FLUSH cuts off whatever is playing.
     */
    private fun speakTest(text: String, langTag: String, rate: Float, pitch: Float) {
        val tts = testTts ?: return
        if (!testTtsReady) {
            pendingTestSpeech = TestSpeechRequest(text, langTag, rate, pitch)
            return
        }
        if (!IndianVoicePreferences.configure(this, tts, Locale.forLanguageTag(langTag))) return
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "test_utterance")
    }

    private fun stopTestSpeech() {
        // The queue is cleared first so the init callback cannot start speech after a stop.
        pendingTestSpeech = null
        testTts?.stop()
    }

    override fun onDestroy() {
        // Speech is stopped before shutdown. Nulling the engine afterwards turns later bridge
        // speak calls into no-ops.
        stopTestSpeech()
        testTts?.shutdown()
        testTts = null
        testTtsReady = false
        super.onDestroy()
    }

    /**
     * True only when this package's notification listener is enabled in system settings.
     */
    private fun listenerEnabled(): Boolean = NotificationManagerCompat
        .getEnabledListenerPackages(this).contains(packageName)

    private fun batteryIgnored(): Boolean = (getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(packageName)

    @Composable
    fun Screen() {
        // Reading intValue here subscribes Screen to the counter.
        val refresh = permissionRefresh.intValue
        val listener = remember(refresh) { listenerEnabled() }
        val battery = remember(refresh) { batteryIgnored() }
        val notification = remember(refresh) {
            // Below API 33 the notification permission is not a runtime grant, so it counts as
            // granted.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        }
        // Kept across configuration changes, so a dismissed banner stays collapsed after rotation.
        var setupDismissed by rememberSaveable { mutableStateOf(false) }
        // Filled by the AndroidView factory so that back handling and disposal can reach the view.
        val webView = remember { mutableStateOf<WebView?>(null) }
        val canGoBack = remember { mutableStateOf(false) }

        // Enabled only while history exists; otherwise back falls through to the activity's
        // default handling.
        BackHandler(enabled = canGoBack.value) { webView.value?.takeIf(WebView::canGoBack)?.goBack() }
        // When Screen leaves composition, speech stops, the WebView is torn down and authPortal is
        // cleared, so a sign-in still running finds no portal.
        DisposableEffect(Unit) { onDispose {
            stopTestSpeech()
            webView.value?.stopLoading()
            webView.value?.removeJavascriptInterface("AndroidVoiceBridge")
            webView.value?.destroy()
            webView.value = null
            authPortal = null
        } }

        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // The banner appears only after the page has reported ready and at least one of the
            // three checks fails. Once dismissed, it shrinks to a single button that re-expands
            // it. Each failing check adds a line of text and a button that opens the matching
            // settings screen or runtime prompt.
            if (dashboardReady.value && (!listener || !battery || !notification)) if (setupDismissed) {
                TextButton(onClick = { setupDismissed = false }, content = SetupBannerLabels.showSetup)
            } else Surface(color = MaterialTheme.colorScheme.surfaceVariant) { Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text("पेमेंट की आवाज़ चालू करें", Modifier.weight(1f), fontWeight = FontWeight.SemiBold); TextButton(onClick = { setupDismissed = true }, content = SetupBannerLabels.later) }; if (!listener) { Text("पेमेंट ऐप की सूचना पढ़कर रकम बोलने के लिए नोटिफिकेशन एक्सेस चाहिए।"); Button(onClick = { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }, modifier = Modifier.fillMaxWidth(), content = SetupBannerLabels.notificationAccess) }; if (!battery) { Text("स्क्रीन बंद होने पर भी पेमेंट की आवाज़ के लिए बैकग्राउंड में चलने दें।"); OutlinedButton(onClick = { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:$packageName"))) }, modifier = Modifier.fillMaxWidth(), content = SetupBannerLabels.runInBackground) }; if (!notification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { Text("आवाज़ सेवा की चालू स्थिति दिखाने के लिए ऐप नोटिफिकेशन की अनुमति दें।"); OutlinedButton(onClick = { notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }, modifier = Modifier.fillMaxWidth(), content = SetupBannerLabels.appNotifications) } } }
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Attached when the view is created; the client callbacks below then add
                        // or remove it on each navigation.
                        addJavascriptInterface(AndroidVoiceBridge(), "AndroidVoiceBridge")
                        webChromeClient = object : WebChromeClient() { override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean { filePathCallback?.onReceiveValue(null); filePathCallback = callback; val type = params.acceptTypes?.firstOrNull(String::isNotBlank)?.takeIf { "/" in it } ?: "image/*"; return try { photoPicker.launch(type); true } catch (_: Exception) { filePathCallback = null; callback.onReceiveValue(null); false } } }
                        // https on the allowlisted host at the default port or 443 loads in place
                        // with the bridge attached. Any other https main-frame load also stays in
                        // place but drops the bridge. Other https loads pass untouched. Non-https
                        // schemes outside the five listed are blocked. For intent: URIs, BROWSABLE
                        // is added and component and selector are cleared before launch. Launch
                        // failures are ignored, and true is still returned.
                        webViewClient = object : WebViewClient() { override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean { val url = request.url; if (url.scheme == "https" && (url.host == "www.paysound.example" || url.host == "paysound.example") && (url.port == -1 || url.port == 443)) { view.addJavascriptInterface(AndroidVoiceBridge(), "AndroidVoiceBridge"); return false }; if (request.isForMainFrame && url.scheme == "https") { view.removeJavascriptInterface("AndroidVoiceBridge"); return false }; if (url.scheme == "https") return false; if (url.scheme !in setOf("upi", "intent", "tez", "phonepe", "paytmmp")) return true; try { if (url.scheme == "intent") startActivity(Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME).apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }) else startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}; return true }
                            // The banner is hidden until the new page reports ready. The same host
                            // and port check adds or removes the bridge here, which also covers
                            // loads that never reach shouldOverrideUrlLoading, such as the initial
                            // loadUrl. A null url removes it.
                            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { super.onPageStarted(view, url, favicon); dashboardReady.value = false; val parsed = url?.let(Uri::parse); if (parsed == null || parsed.scheme != "https" || (parsed.host != "www.paysound.example" && parsed.host != "paysound.example") || (parsed.port != -1 && parsed.port != 443)) view.removeJavascriptInterface("AndroidVoiceBridge") else view.addJavascriptInterface(AndroidVoiceBridge(), "AndroidVoiceBridge") }
                            // canGoBack is refreshed both here and in onPageFinished, so the
                            // BackHandler tracks history changes.
                            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) { super.doUpdateVisitedHistory(view, url, isReload); canGoBack.value = view.canGoBack() }
                            override fun onPageFinished(view: WebView, url: String) { super.onPageFinished(view, url); canGoBack.value = view.canGoBack() }
                        }
                        // The same view becomes authPortal before the first load starts.
                        webView.value = this; authPortal = this; loadUrl("https://www.paysound.example")
                    }
                }, modifier = Modifier.fillMaxWidth().weight(1f)
            )
        }
    }

    /**
     * Requires the allowlisted https host, the default port or 443, and exactly "/auth" or
     * "/auth/" as the path, so "/auth/callback" fails. Returns false when view.url is null. It
     * reads WebView.url, so it is called only on the main thread.
     */
    private fun isTrustedAuthPortal(view: WebView): Boolean {
        val url = view.url?.let(Uri::parse) ?: return false
        return url.scheme == "https" && (url.host == "www.paysound.example" || url.host == "paysound.example") &&
            (url.port == -1 || url.port == 443) && (url.path == "/auth" || url.path == "/auth/")
    }

    /**
     * Page calls arrive on a WebView background thread, so UI, Compose state and WebView work is
     * posted with runOnUiThread.
     */
    inner class AndroidVoiceBridge {
        @JavascriptInterface fun startGoogleSignIn(requestId: String, nonce: String) {
            // Input is shape-checked first: requestId must be 36 characters of lowercase hex and
            // hyphens, and nonce 64 lowercase hex characters. Anything else is dropped silently.
            if (!requestId.matches(Regex("[a-f0-9-]{36}")) || !nonce.matches(Regex("[a-f0-9]{64}"))) return
            runOnUiThread {
                val portal = authPortal ?: return@runOnUiThread
                if (!isTrustedAuthPortal(portal) || googleSignInRunning) return@runOnUiThread
                googleSignInRunning = true
                // After the suspend sign-in, the result is sent only if the same view is still
                // authPortal and still on the auth page. The credential text is quoted as a JS
                // string literal and then JSON.parse'd in the page, so it must be JSON text. If
                // signIn throws, nothing is sent and finally still resets the flag.
                lifecycleScope.launch { try { val credential = NativeGoogleAuth.signIn(this@MainActivity, requestId, nonce); if (authPortal === portal && isTrustedAuthPortal(portal)) portal.evaluateJavascript("window.dispatchEvent(new CustomEvent('yaaran-google-sign-in',{detail:JSON.parse(${JSONObject.quote(credential.toString())})}));", null) } finally { googleSignInRunning = false } }
            }
        }
        /**
         * ANDROID_ID is preferred; otherwise a stored UUID is reused or a new one is created.
         * commit() writes synchronously, so the new ID is on disk before it is returned.
         */
        @JavascriptInterface @Synchronized fun getDeviceId(): String {
            val legacy = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            if (!legacy.isNullOrBlank() && legacy != "9774d56d682e549c") return legacy
            val preferences = getSharedPreferences("yaaran_voice_prefs", MODE_PRIVATE)
            preferences.getString("trial_device_id", null)?.takeIf(String::isNotBlank)?.let { return it }
            // Missing or known shared Android ID: use a stored random app-local ID instead.
            return UUID.randomUUID().toString().also {
                preferences.edit().putString("trial_device_id", it).commit()
            }
        }
        @JavascriptInterface fun setPaymentHistoryAccount(account: String) = PaymentHistoryStore.setAccount(this@MainActivity, account)
        @JavascriptInterface fun getPendingPayments(account: String): String = PaymentHistoryStore.pending(this@MainActivity, account)
        @JavascriptInterface fun acknowledgePayments(account: String, ids: String) = PaymentHistoryStore.acknowledge(this@MainActivity, account, ids)
        /**
         * Posted to the main thread because Screen reads this Compose state.
         */
        @JavascriptInterface fun setDashboardReady(ready: Boolean) = runOnUiThread { dashboardReady.value = ready }
        @JavascriptInterface fun speak(text: String, langTag: String, rate: Float, pitch: Float) = runOnUiThread { speakTest(text, langTag, rate, pitch) }
        @JavascriptInterface fun setSelectedVoice(
            voiceId: String,
            gender: String,
            pitch: Float,
            rate: Float
        ) = IndianVoicePreferences.save(this@MainActivity, voiceId, gender, pitch, rate)
        /**
         * apply() writes asynchronously and reports no failure to the page.
         */
        @JavascriptInterface fun setDebitAlertEnabled(enabled: Boolean) = getSharedPreferences("yaaran_voice_prefs", MODE_PRIVATE).edit().putBoolean("debit_alert_enabled", enabled).apply()
        /**
         * The scheduler is re-synced right after the flag is stored.
         */
        @JavascriptInterface fun setDailySummaryEnabled(enabled: Boolean) { DailySummaryStore.setEnabled(this@MainActivity, enabled); DailySummaryScheduler.sync(this@MainActivity) }
        @JavascriptInterface fun setWakeupAlarm(
            enabled: Boolean,
            hour: Int,
            minute: Int,
            userName: String
        ) {
            WakeupAlarmScheduler.save(this@MainActivity, enabled, hour, minute, userName)
        }
        @JavascriptInterface fun setWakeupAlarmTemplate(template: String) {
            WakeupAlarmScheduler.saveTemplate(this@MainActivity, template)
        }
        @JavascriptInterface fun getWakeupAlarmExactAllowed(): Boolean {
            return WakeupAlarmScheduler.exactAllowed(this@MainActivity)
        }
        @JavascriptInterface fun requestWakeupAlarmPermission() {
            // Below API 31 there is no exact-alarm grant to request, and nothing is shown when the
            // grant is already held. The launcher's result re-syncs the scheduler.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || WakeupAlarmScheduler.exactAllowed(this@MainActivity)) return
            runOnUiThread {
                try {
                    wakeupAlarmPermission.launch(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (_: ActivityNotFoundException) {}
            }
        }
        @JavascriptInterface fun setCallerNameVoice(enabled: Boolean, template: String, langTag: String) {
            // Preferences are saved before permissions are checked, so they are stored even if the
            // user later denies the permissions.
            CallerNameReceiver.save(this@MainActivity, enabled, template, langTag)
            if (!enabled) return
            // Only permissions not yet granted are requested; the result bumps permissionRefresh.
            val missing = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS).filter { ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) runOnUiThread { callerPermissions.launch(missing.toTypedArray()) }
        }
        @JavascriptInterface fun getAudioOutput(): String {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Any A2DP or SCO output counts as Bluetooth; all other outputs, including wired ones,
            // report "phone".
            val bluetooth = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
            return if (bluetooth) "bluetooth" else "phone"
        }
        @JavascriptInterface fun testDailySummary() {
            // The fixed sample amount 3850 replaces the {amount} placeholder. The text is spoken
            // in hi-IN with the saved voice's rate and pitch.
            val text = "\u092d\u093f\u0921\u093c\u0942, \u0906\u091c \u0926\u093f\u0928\u092d\u0930 \u092e\u0947\u0902 \u0915\u0941\u0932 {amount} \u0930\u0941\u092a\u092f\u0947 \u092a\u094d\u0930\u093e\u092a\u094d\u0924 \u0939\u0941\u090f!".replace("{amount}", "3850")
            val voice = IndianVoicePreferences.current(this@MainActivity)
            runOnUiThread { speakTest(text, "hi-IN", voice.rate, voice.pitch) }
        }
        @JavascriptInterface fun stop() = runOnUiThread { stopTestSpeech() }
    }

    /**
     * Set false at every page start and true only through setDashboardReady.
     */
    internal val dashboardReady = mutableStateOf(false)
    /**
     * Either permission result bumps the counter so the banner checks run again.
     */
    internal val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { permissionRefresh.intValue++ }
    private val callerPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionRefresh.intValue++ }
    /**
     * The field is cleared before the callback is invoked, so each chooser callback is answered
     * once. A cancelled pick gives a null uri, which is passed on as null.
     */
    internal val photoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> val callback = filePathCallback; filePathCallback = null; callback?.onReceiveValue(uri?.let { arrayOf(it) }) }
    /**
     * The chooser callback waiting for a picker result; null when none is pending.
     */
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null
    }

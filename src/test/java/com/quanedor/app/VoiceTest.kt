/*
 * Drives the voice code through Robolectric's TextToSpeech shadow, which speaks nothing until a
 * test calls its init listener. The service tests start VoiceService with text and locale extras,
 * then check queuing, voice choice, the foreground notification and stopping itself. The dashboard
 * test checks which voice selections the bridge saves and which language its speak falls back to.
 * Voices and languages are registered on the shadow before each engine is built.
 */
package com.quanedor.app

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val hindi = Locale.forLanguageTag("hi-IN")

    /**
     * Every start intent asks for hi-IN; only the text varies.
     */
    private fun intent(text: String) = Intent(app, VoiceService::class.java).putExtra("text", text).putExtra("locale", "hi-IN")

    /**
     * Creates the service and delivers its first start command with start id 1.
     */
    private fun startVoiceService(text: String) = Robolectric.buildService(VoiceService::class.java, intent(text)).create().startCommand(0, 1)

    @Test fun voiceServiceSpeaksWithTheFemaleIndianVoiceInTheForegroundThenStops() {
        ShadowTextToSpeech.addLanguageAvailability(hindi)
        // The two voices differ in name and in the requiresNetwork flag, and the test expects the
        // network one to be chosen.
        val male = Voice("hi-in-x-hid-local", hindi, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        val female = Voice("hi-in-x-hia-network", hindi, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet())
        ShadowTextToSpeech.addVoice(male)
        ShadowTextToSpeech.addVoice(female)
        val voice = startVoiceService("भिड़ू ₹500 पेमेंट आ गया!")
        // This second command reaches the same service before the engine is ready, so both texts
        // must be queued and spoken in order.
        val service = voice.withIntent(intent("भिड़ू ₹20 पेमेंट आ गया!")).startCommand(0, 2).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull("waits for the engine", tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("भिड़ू ₹500 पेमेंट आ गया!", "भिड़ू ₹20 पेमेंट आ गया!"), tts.spokenTextList)
        assertEquals(hindi, tts.currentLanguage)
        assertEquals(female, tts.currentVoice)
        // The service stops itself only once the main looper runs, after the speech has been
        // queued.
        assertFalse(shadowOf(service).isStoppedBySelf)
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * No language availability is registered, so hi-IN is unsupported: the service speaks nothing
     * and stops itself without the looper running.
     */
    @Test fun voiceServiceSpeaksNothingWithoutAnIndianLanguage() {
        val service = startVoiceService("भिड़ू").get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNull(tts.lastSpokenText)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun dashboardSavesTheVoiceAndTriesItOnTheActivitysEngine() {
        val bridge = launch().bridge
        bridge.setSelectedVoice("kavya", "female", 1.2f, 0.8f)
        // Each later call changes one thing (name, gender, a 2.5 value, NaN), and none of them
        // replaces the first selection saved.
        bridge.setSelectedVoice("bob", "female", 1f, 1f)
        bridge.setSelectedVoice("priya", "male", 1f, 1f)
        bridge.setSelectedVoice("priya", "female", 2.5f, 1f)
        bridge.setSelectedVoice("priya", "female", 1f, Float.NaN)
        assertEquals(IndianVoicePreferences.Selection("kavya", "female", 1.2f, 0.8f), IndianVoicePreferences.current(app))
        // Writes an out-of-range pitch straight to the store; reading it back gives 1.05, not 9.
        app.getSharedPreferences("yaaran_voice_prefs", 0).edit().putFloat("selected_voice_pitch", 9f).commit()
        assertEquals(1.05f, IndianVoicePreferences.current(app).pitch)

        ShadowTextToSpeech.addLanguageAvailability(hindi)
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("mr-IN"))
        bridge.speak("नमस्कार", "mr-IN", 1.3f, 0.9f)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("नमस्कार", tts.lastSpokenText)
        assertEquals(Locale.forLanguageTag("mr-IN"), tts.currentLanguage)
        // en-US has no availability, so the engine, already initialised, speaks at once in hi-IN
        // instead.
        bridge.speak("hello", "en-US", 1f, 1f)
        assertEquals("hello" to hindi, tts.lastSpokenText to tts.currentLanguage)
        bridge.stop()
        assertTrue(tts.isStopped)
    }
}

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

    private fun startVoiceService(text: String) = Robolectric.buildService(
        VoiceService::class.java,
        Intent(app, VoiceService::class.java).putExtra("text", text).putExtra("locale", "hi-IN")
    ).create().startCommand(0, 1).get()

    @Test fun voiceServiceSpeaksWithTheFemaleIndianVoiceInTheForegroundThenStops() {
        ShadowTextToSpeech.addLanguageAvailability(hindi)
        val male = Voice("hi-in-x-hid-local", hindi, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        val female = Voice("hi-in-x-hia-network", hindi, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet())
        ShadowTextToSpeech.addVoice(male)
        ShadowTextToSpeech.addVoice(female)
        val service = startVoiceService("भिड़ू ₹500 पेमेंट आ गया!")
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull("waits for the engine", tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("भिड़ू ₹500 पेमेंट आ गया!", tts.lastSpokenText)
        assertEquals(hindi, tts.currentLanguage)
        assertEquals(female, tts.currentVoice)
        assertFalse(shadowOf(service).isStoppedBySelf)
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun voiceServiceSpeaksNothingWithoutAnIndianLanguage() {
        val service = startVoiceService("भिड़ू")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNull(tts.lastSpokenText)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}

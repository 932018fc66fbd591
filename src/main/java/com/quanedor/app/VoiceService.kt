/*
 * Queues each start's text and locale, speaks them in order through one TextToSpeech engine, and
 * stops the service once no utterance is still playing. onStartCommand enters the foreground and
 * adds to the queue. The engine's init callback and each finished utterance drain the queue
 * through speakWaiting, and the speaking counter decides when to stop. Starts that arrive before
 * the engine reports its status wait in the queue.
 */
package com.quanedor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.util.Locale

/**
 * Speaks the "text" extra of each start in its "locale" (a language tag), in the foreground, and
 * stops itself once nothing is left to speak.
 */
class VoiceService : Service() {
    private var tts: TextToSpeech? = null
    private var initStatus: Int? = null
    /**
     * Pairs of text and language tag, first in first out; drained only once initStatus is known.
     */
    private val waiting = ArrayDeque<Pair<String, String>>()
    /**
     * Utterances handed to the engine and not yet finished or failed; at zero or below the service
     * stops.
     */
    private var speaking = 0
    /**
     * Only grows, so each utterance gets a distinct id.
     */
    private var utterances = 0
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "आवाज़ सेवा", NotificationManager.IMPORTANCE_LOW)
        )
        tts = TextToSpeech(this) { status -> initStatus = status; speakWaiting() }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Progress callbacks post to the main looper, so the counter and the queue are
                // only changed on the thread that runs onStartCommand.
                override fun onDone(utteranceId: String?) { main.post { speaking--; speakWaiting() } }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = onDone(utteranceId)
            })
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("पेमेंट की आवाज़ चालू है")
            .build()
        // Runs on every start with the same id 1, soon after the service was started with
        // startForegroundService.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // A start without text adds nothing but still drains below, which stops the service if
        // nothing is playing; a missing locale falls back to hi-IN.
        intent?.getStringExtra("text")?.let { waiting.add(it to (intent.getStringExtra("locale") ?: "hi-IN")) }
        speakWaiting()
        return START_NOT_STICKY
    }

    /** Texts wait until the engine is ready; without a usable language nothing is spoken. */
    private fun speakWaiting() {
        val engine = tts ?: return
        val status = initStatus ?: return
        while (waiting.isNotEmpty()) {
            val (text, locale) = waiting.removeFirst()
            // Each item is removed even when it cannot be spoken, so a failed init or a false
            // result from configure drops the text.
            if (status != TextToSpeech.SUCCESS || !IndianVoicePreferences.configure(this, engine, Locale.forLanguageTag(locale))) continue
            // QUEUE_ADD plays texts one after another instead of cutting off the current one.
            engine.speak(text, TextToSpeech.QUEUE_ADD, null, "voice_${++utterances}")
            speaking++
        }
        // Example: two texts queued before init are both spoken on success, speaking becomes 2,
        // and the second onDone brings it to 0 and stops the service.
        if (speaking <= 0) stopSelf()
    }

    override fun onDestroy() {
        tts?.shutdown()
        // After this, a late callback returns at the first check in speakWaiting.
        tts = null
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "voice_service"
    }
}

package com.dalnonex.app.notifications

import android.content.Context
import android.speech.tts.TextToSpeech
import com.dalnonex.app.domain.WarningEvent
import java.util.Locale

/**
 * Speaks warning texts with Android's local text-to-speech engine.
 *
 * The object owns the TextToSpeech initialization lifecycle. Calls made while the
 * engine is still starting are queued and spoken once initialization succeeds.
 */
class ParkingVoiceNotifier(context: Context) : TextToSpeech.OnInitListener {
    private val textToSpeech = TextToSpeech(context.applicationContext, this)
    private var ready = false
    private val pendingEvents = mutableListOf<WarningEvent>()

    override fun onInit(status: Int) {
        // If initialization fails, ready stays false and every later speak call keeps adding to
        // the queue.
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            textToSpeech.language = Locale.GERMAN
            // Each drained event is queued behind the one before it, so all of them are heard.
            pendingEvents.toList().forEach(::speakNow)
            pendingEvents.clear()
        }
    }

    /** Speaks one warning, or queues it until the engine is ready. */
    fun speak(event: WarningEvent) {
        if (!ready) {
            pendingEvents += event
            return
        }
        speakNow(event)
    }

    private fun speakNow(event: WarningEvent) {
        // Session and type form the id, for example "dalnonex-s1-EXPIRY".
        val utteranceId = "dalnonex-${event.sessionId}-${event.type}"
        textToSpeech.speak(event.message, TextToSpeech.QUEUE_ADD, null, utteranceId)
    }

    /**
     * After shutdown this instance cannot speak again. A new instance is needed.
     */
    fun release() {
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}

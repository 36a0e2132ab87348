/*
 * Connects the stored session, the warning rules and two output channels. Evaluate loads the
 * session, asks the engine for due warnings, delivers each one as a notification and as speech,
 * then stores the session with the matching flags set. Release frees the voice notifier.
 */
package com.dalnonex.app.domain

import android.content.Context
import com.dalnonex.app.notifications.ParkingNotificationManager
import com.dalnonex.app.notifications.ParkingVoiceNotifier
import java.time.Instant

class WarningCoordinator(context: Context) {
    private val store = ParkingSessionStore(context)
    private val notifications = ParkingNotificationManager(context)
    private val voice = ParkingVoiceNotifier(context)
    private val engine = ParkingWarningEngine()
    private val evaluationLock = Any()

    /**
     * Evaluates pending warnings for the stored session, shows and speaks them,
     * and saves which warnings were sent.
     *
     * The lock keeps concurrent callers from sending duplicate notifications.
     */
    fun evaluate(now: Instant = Instant.now()): List<WarningEvent> = synchronized(evaluationLock) {
        val session = store.load() ?: return emptyList()
        val warnings = engine.nextWarnings(session, now)

        if (warnings.isEmpty()) return emptyList()

        var updated = session

        warnings.forEach { event ->
            notifications.show(event)
            voice.speak(event)

            // Setting the flag for each delivered event makes the next evaluate skip that warning.
            updated = when (event.type) {
                WarningType.ENTRY -> updated.withEntryWarningSent()
                WarningType.FIFTEEN_MINUTES -> updated.withPreExpiryWarningSent()
                WarningType.EXPIRY -> updated.withExpiryWarningSent()
            }
        }

        // Saved once, after all events are delivered; nothing is written when there were no
        // warnings.
        store.save(updated)
        warnings
    }

    fun release() {
        voice.release()
    }
}

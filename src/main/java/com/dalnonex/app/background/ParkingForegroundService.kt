/*
 * A foreground service re-evaluates warnings every 30 seconds on the main looper while a stored
 * session runs. Each start shows the ongoing notification, drops any pending tick and evaluates at
 * once, so repeated starts never stack timers. Each evaluation first runs WarningCoordinator, then
 * reloads the session, and either stops the service or schedules the next tick.
 */
package com.dalnonex.app.background

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dalnonex.app.domain.ParkingSessionStatus
import com.dalnonex.app.domain.ParkingSessionStore
import com.dalnonex.app.domain.WarningCoordinator
import com.dalnonex.app.notifications.ParkingNotificationManager
import java.time.Instant

/**
 * Keeps the stored parking session watched: its warnings are evaluated every so often while it
 * runs, and the service stops itself once no running session is stored.
 */
class ParkingForegroundService : Service() {
    /**
     * On the main looper, every evaluate runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var store: ParkingSessionStore
    private lateinit var coordinator: WarningCoordinator
    private val tick = Runnable { evaluate() }

    override fun onCreate() {
        super.onCreate()
        store = ParkingSessionStore(this)
        // Creating the coordinator also creates the notification channels.
        coordinator = WarningCoordinator(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, ParkingNotificationManager.CHANNEL_TIME)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Parkzeit läuft")
            .setOngoing(true)
            .build()
        // Comes before any other work, as required after a start through startForegroundService.
        startForeground(NOTIFICATION_ID, notification)
        // Clearing the pending tick before evaluating leaves at most one tick queued, however
        // often start is called.
        handler.removeCallbacks(tick)
        evaluate()
        // After the system kills the service it is restarted with a null intent, which is never
        // read here.
        return START_STICKY
    }

    private fun evaluate() {
        val now = Instant.now()
        coordinator.evaluate(now)
        // The session is loaded from the store again on every tick, so a session ended elsewhere
        // is picked up at the next evaluation.
        val session = store.load()?.let { stored ->
            // The session is marked expired only once its expiry warning is out.
            if (stored.expiryWarningSent) stored.expireIfNeeded(now).also(store::save) else stored
        }
        // Any other status keeps the ticks going, PAUSED included.
        if (session == null || session.status == ParkingSessionStatus.ENDED || session.status == ParkingSessionStatus.EXPIRED) {
            stopSelf()
        } else {
            handler.postDelayed(tick, INTERVAL_MILLIS)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Removes the tick first, so no evaluation runs on a released coordinator.
        coordinator.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 2003
        private const val INTERVAL_MILLIS = 30_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ParkingForegroundService::class.java))
        }
    }
}

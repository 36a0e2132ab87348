/*
 * Starts a parking session, or asks for a missing permission first. It checks background location
 * before notifications. A pending request records the chosen duration and sets
 * startAfterPermission to true. A successful start fills the shared session state, saves the
 * session, switches tabs and starts the foreground service.
 */
package com.dalnonex.app

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnonex.app.background.ParkingForegroundService
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStore
import java.time.Instant

/**
 * Captures the launchers, store and Compose states once, so callers can pass it around as a plain
 * (Int) -> Unit that takes only the duration.
 */
internal class StartMonitoringAction(private val context: Context, private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val sessionStore: ParkingSessionStore, private val backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>, private val selectedDurationMinutes: MutableState<Int?>, private val startAfterPermission: MutableState<Boolean?>, private val activeSession: MutableState<ParkingSession?>, private val selectedTab: MutableIntState) : (Int) -> Unit {
    override fun invoke(durationMinutes: Int) {
        startMonitoring(context, permissionLauncher, sessionStore, backgroundLocationLauncher, selectedDurationMinutes, startAfterPermission, activeSession, selectedTab, durationMinutes)
    }
}

/**
 * Starts a session of durationMinutes once the permissions it needs are granted; a missing one is
 * asked for first, with the duration kept as the pending start.
 */
internal fun startMonitoring(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    sessionStore: ParkingSessionStore,
    backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    selectedDurationMinutes: MutableState<Int?>,
    startAfterPermission: MutableState<Boolean?>,
    activeSession: MutableState<ParkingSession?>,
    selectedTab: MutableIntState,
    durationMinutes: Int,
) {
    // Background location is requested only for zones with usesMapWarning. For example, such a
    // zone without background access takes this branch even when notifications are allowed.
    if (!hasBackgroundLocationPermission(context) && selectedParkingZone(context).usesMapWarning) {
        selectedDurationMinutes.value = durationMinutes
        // The duration and the true flag keep the start pending until a permission result comes
        // back.
        startAfterPermission.value = true
        backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else if (hasNotificationPermission(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        val session = ParkingSession.new(context, durationMinutes, Instant.now())
        // The session is set in the UI state before it is saved to the store.
        activeSession.value = session
        sessionStore.save(session)
        selectedTab.intValue = 0
        // Setting the flag to false clears any pending start, so a later permission result does
        // not trigger a second one.
        startAfterPermission.value = false
        ParkingForegroundService.start(context)
    } else {
        selectedDurationMinutes.value = durationMinutes
        startAfterPermission.value = true
        permissionLauncher.launch(APP_PERMISSIONS)
    }
}

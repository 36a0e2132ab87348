package com.dalnonex.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStore

/**
 * Wraps startMonitoring as an (Int) -> Unit so callers pass only the duration in minutes; every
 * other argument is fixed when the action is built.
 */
private class StartMonitoringAction(private val context: Context, private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val sessionStore: ParkingSessionStore, private val backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>, private val selectedDurationMinutes: MutableState<Int?>, private val startAfterPermission: MutableState<Boolean?>, private val activeSession: MutableState<ParkingSession?>, private val selectedTab: MutableIntState) : Function1<Int, kotlin.Unit> {
    /**
     * Shared state holders are passed through, so writes by startMonitoring reach every holder of
     * the same state objects.
     */
    override fun invoke(durationMinutes: Int) {
        startMonitoring(context, permissionLauncher, sessionStore, backgroundLocationLauncher, selectedDurationMinutes, startAfterPermission, activeSession, selectedTab, durationMinutes)
    }
}

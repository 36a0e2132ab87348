/*
 * Sends the current or a paused or resumed parking session to the repository's update call.
 */
package com.dalnonex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalnonex.app.data.OfflineOperationQueue
import com.dalnonex.app.data.ParkingSessionRepository
import com.dalnonex.app.domain.ParkingSession

internal suspend fun updateActiveSession(context: Context, activeSession: MutableState<ParkingSession?>) {
    val repo = ParkingSessionRepository(queue = OfflineOperationQueue(context))
    // The caller must make sure a session is present, because !! throws on null.
    repo.update(activeSession.value!!)
}

/**
 * Sends a paused or resumed session to the backend; nothing without a session.
 */
internal suspend fun notifyPauseChanged(context: Context, session: ParkingSession?) {
    // The session goes into a fresh state holder so it can use updateActiveSession, and the null
    // check keeps the !! there from throwing.
    if (session != null) updateActiveSession(context, mutableStateOf(session))
}

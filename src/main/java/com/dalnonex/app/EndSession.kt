/*
 * Ends a parking session by passing it to the end call of a ParkingSessionRepository built on an
 * OfflineOperationQueue for the context.
 */
package com.dalnonex.app

import android.content.Context
import com.dalnonex.app.data.OfflineOperationQueue
import com.dalnonex.app.data.ParkingSessionRepository
import com.dalnonex.app.domain.ParkingSession

internal suspend fun notifySessionStopped(context: Context, endingSession: ParkingSession) {
    val repo = ParkingSessionRepository(queue = OfflineOperationQueue(context))
    repo.end(endingSession)
}

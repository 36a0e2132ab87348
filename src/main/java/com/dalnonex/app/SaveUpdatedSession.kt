/*
 * Sends an extended session to the update call of a ParkingSessionRepository built on an
 * OfflineOperationQueue for the context.
 */
package com.dalnonex.app

import android.content.Context
import com.dalnonex.app.data.OfflineOperationQueue
import com.dalnonex.app.data.ParkingSessionRepository
import com.dalnonex.app.domain.ParkingSession

internal suspend fun notifySessionExtended(context: Context, updated: ParkingSession) {
    val repo = ParkingSessionRepository(queue = OfflineOperationQueue(context))
    repo.update(updated)
}

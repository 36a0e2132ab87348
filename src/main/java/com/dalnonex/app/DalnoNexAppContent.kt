/*
 * Shows the screen for the selected tab and connects each screen's callbacks to the active parking
 * session, its stored copy in sessionStore and ParkingForegroundService. State holders owned by
 * the caller are exposed as delegated properties, so reads during composition track them and
 * writes from callbacks cause recomposition. Starting a session is either done at once or
 * deferred: the chosen duration and startAfterPermission are left in shared state before a
 * permission request is launched. Pause, extend and stop each update the session, persist or clear
 * it, and launch a notification on coroutineScope.
 */
package com.dalnonex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dalnonex.app.background.ParkingForegroundService
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStatus
import com.dalnonex.app.domain.ParkingSessionStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DalnoNexAppContent(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val sessionStore: ParkingSessionStore,
    private val backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val parkingZoneId: String?,
    private val communityZoneId: String,
    selectedTab: MutableIntState,
    activeSession: MutableState<ParkingSession?>,
    selectedDurationMinutes: MutableState<Int?>,
    startAfterPermission: MutableState<Boolean?>,
    reportMessage: MutableState<String?>,
    evidenceMediaId: MutableState<String?>
) {
    /**
     * Each property reads and writes the MutableState passed to the constructor, so changes made
     * here are visible to whoever created that state.
     */
    var selectedTab by selectedTab
    var activeSession by activeSession
    var selectedDurationMinutes by selectedDurationMinutes
    var startAfterPermission by startAfterPermission
    var reportMessage by reportMessage
    var evidenceMediaId by evidenceMediaId

    @Composable
    operator fun invoke(contentPadding: PaddingValues) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding),
            color = Background
        ) {
            // 0: home or running timer, 1: map, 2: report, anything else: profile
            when (selectedTab) {
                // A null session means nothing is running, so the start screen is shown; any
                // non-null session shows the timer instead.
                0 -> if (activeSession == null) {
                    // The start lambda creates the session at the current instant, saves it,
                    // returns to tab 0, clears the pending-start flag and only then starts the
                    // foreground service.
                    HomeContent(
                        onStart = { duration ->
                            val start = {
                                val session = ParkingSession.new(context, duration, Instant.now())
                                activeSession = session
                                sessionStore.save(session)
                                selectedTab = 0
                                startAfterPermission = false
                                ParkingForegroundService.start(context)
                            }
                            if (!hasBackgroundLocationPermission(context) && selectedParkingZone(context).usesMapWarning) {
                                // The background-location check runs first and applies only when
                                // the selected zone has usesMapWarning set. The duration is kept
                                // so the session can later be created with the same length.
                                selectedDurationMinutes = duration
                                startAfterPermission = true
                                backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            } else if (hasNotificationPermission(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                start()
                            } else {
                                // Same deferral as for background location, but the request covers
                                // the whole APP_PERMISSIONS array.
                                selectedDurationMinutes = duration
                                startAfterPermission = true
                                permissionLauncher.launch(APP_PERMISSIONS)
                            }
                        }
                    )
                } else {
                    TimerContent(
                        session = activeSession!!,
                        onPauseResume = {
                            activeSession?.let {
                                // A PAUSED session is resumed; a session in any other status is
                                // paused, both stamped with the current instant.
                                activeSession = if (it.status == ParkingSessionStatus.PAUSED) it.resume(Instant.now()) else it.pause(Instant.now())
                                sessionStore.save(activeSession!!)
                                // activeSession is read when the coroutine runs, not when it is
                                // launched.
                                coroutineScope.launch { notifyPauseChanged(context, activeSession) }
                            }
                        },
                        onExtend = { minutes ->
                            activeSession = activeSession?.extend(minutes)
                            activeSession?.let(sessionStore::save)
                            activeSession?.let { session -> coroutineScope.launch { notifySessionExtended(context, session) } }
                        },
                        onStop = {
                            activeSession?.let { session -> coroutineScope.launch { notifySessionStopped(context, session) } }
                            sessionStore.clear()
                            context.stopService(Intent(context, ParkingForegroundService::class.java).setAction("com.dalnonex.app.action.STOP_SERVICE"))
                            activeSession = null
                        }
                    )
                }
                // The map opens on parkingZoneId when one is set, otherwise on communityZoneId.
                1 -> MapContent(
                    context = context,
                    initialZone = parkingZoneId ?: communityZoneId
                )
                // An uploaded image sets evidenceMediaId through onUploaded. Submitting passes the
                // current id and then clears it, so the next report starts with no evidence
                // attached.
                2 -> ReportContent(
                    message = reportMessage,
                    onSubmit = { number, category, latitude, longitude ->
                        submitCurrentLocationReport(context, coroutineScope, number, category, latitude, longitude, evidenceMediaId) { reportMessage = it }
                        evidenceMediaId = null
                    },
                    onOpenLatestReport = { },
                    onEvidenceReady = { bitmap -> coroutineScope.launch { uploadReportEvidence(context, bitmap, onUploaded = { evidenceMediaId = it }, onMessage = { reportMessage = it }) } }
                )
                else -> ProfileContent(context) {
                    // Clears the session the same way as stopping it from the timer, but sends no
                    // stop notification.
                    sessionStore.clear()
                    activeSession = null
                    context.stopService(Intent(context, ParkingForegroundService::class.java).setAction("com.dalnonex.app.action.STOP_SERVICE"))
                }
            }
        }
    }
}

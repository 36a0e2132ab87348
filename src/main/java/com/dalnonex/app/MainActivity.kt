/*
 * The entry activity ties together background work, permission prompts and the tab screens.
 * onCreate initialises the API client and schedules two background jobs before any UI is built. It
 * then reads the launching intent to decide the first tab and which zone the map opens on. All
 * screen state lives in remembered holders created in setContent, which DalnoNexAppContent and the
 * bottom bar both read and write. A pending start waits in selectedDurationMinutes and
 * startAfterPermission until a permission answer arrives. A session created locally is swapped for
 * the backend's id once it is published.
 */
package com.dalnonex.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dalnonex.app.data.ApiClient
import com.dalnonex.app.data.OfflineSyncScheduler
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The start: tabs Start, Karte, Melden and Profil. A notification tap opens the map, on the
 * checked zone for a community check and on the selected zone for review alerts.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the scheduling calls and before any screen is composed.
        ApiClient.initialize(this)
        // Both jobs are scheduled on every onCreate, including when the activity is recreated.
        OfflineSyncScheduler.scheduleCommunityChecks(this)
        OfflineSyncScheduler.scheduleReviewMonitor(this)
        val sessionStore = ParkingSessionStore(this)
        // These extras come from a notification tap. Absent extras read as false or an empty
        // string.
        val openCommunityCheck = intent.getBooleanExtra("open_community_check", false)
        // Either kind of notification opens tab 1, Karte.
        val openMap = openCommunityCheck || intent.getBooleanExtra("open_review_alert", false)
        val communityZoneId = intent.getStringExtra("community_zone_id").orEmpty()
        // A community check passes null here and relies on communityZoneId. Otherwise the stored
        // map choice is used, which has an empty id when nothing was chosen.
        val parkingZoneId = if (openCommunityCheck) null else selectedParkingZone(this).id
        setContent {
            val selectedTab = remember { mutableIntStateOf(if (openMap) 1 else 0) }
            // Starts from the stored session, so a running session reappears when the activity is
            // recreated.
            val activeSession = remember { mutableStateOf<ParkingSession?>(sessionStore.load()) }
            val selectedDurationMinutes = remember { mutableStateOf<Int?>(null) }
            // The Boolean is nullable; only true counts as a pending start in onPermissionAnswer.
            val startAfterPermission = remember { mutableStateOf<Boolean?>(false) }
            val reportMessage = remember { mutableStateOf<String?>(null) }
            val evidenceMediaId = remember { mutableStateOf<String?>(null) }
            // Answers from the backend come back on its thread: state is touched on the main thread.
            val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
            // Declared lateinit because onPermissionAnswer refers to the launchers before they are
            // assigned. It only runs once a result arrives, and by then both are set.
            lateinit var permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
            lateinit var backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>
            // After a permission answer a pending start goes on when granted and is dropped when refused.
            val onPermissionAnswer = { granted: Boolean ->
                val duration = selectedDurationMinutes.value
                if (startAfterPermission.value == true && duration != null) {
                    if (granted) {
                        // Builds the start action again from the same holders and both launchers,
                        // and runs it with the remembered duration.
                        StartMonitoringAction(this, permissionLauncher, sessionStore, backgroundLocationLauncher, selectedDurationMinutes, startAfterPermission, activeSession, selectedTab)(duration)
                    } else {
                        // A refusal clears the pending flag but keeps the chosen duration.
                        startAfterPermission.value = false
                    }
                }
            }
            // Only the notification grant decides the answer, so a refused location permission in
            // the same request does not cancel a pending start.
            permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                onPermissionAnswer(it[Manifest.permission.POST_NOTIFICATIONS] == true)
            }
            backgroundLocationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                onPermissionAnswer(it)
            }
            // A session started here goes on under the backend's id once the backend has it.
            LaunchedEffect(activeSession.value?.id) { withContext(Dispatchers.Main.immediate) {
                // Only sessions whose id starts with LOCAL_SESSION_PREFIX are published; a null
                // session also ends here.
                val local = activeSession.value?.takeIf { it.id.startsWith(LOCAL_SESSION_PREFIX) } ?: return@withContext
                // When publishing gives null (no location, or the backend queued or refused it),
                // the session keeps its local id until its id key changes.
                val published = publishSession(this@MainActivity, local) ?: return@withContext
                // Reads the holder again after the suspension. If the session was stopped or
                // replaced in the meantime, the ids differ and the result is dropped. Only the id
                // is taken from the published copy.
                activeSession.value?.takeIf { it.id == local.id }?.copy(id = published.id)?.let {
                    activeSession.value = it
                    sessionStore.save(it)
                }
            } }
            // The result is a function of the scaffold padding, called in the Scaffold body below.
            val content = DalnoNexAppContent(
                this, permissionLauncher, sessionStore, backgroundLocationLauncher, scope,
                parkingZoneId = parkingZoneId,
                communityZoneId = communityZoneId,
                selectedTab, activeSession, selectedDurationMinutes, startAfterPermission, reportMessage, evidenceMediaId,
            )
            // The bottom bar shares the selectedTab holder with the content, so a tap there
            // switches the screen shown.
            Scaffold(
                bottomBar = {
                    NavigationBarContent(activeSession, TABS, selectedTab, listOf(Icons.Filled.Home, Icons.Filled.Place, Icons.Filled.Warning, Icons.Filled.Person))
                },
            ) { padding -> content(padding) }
        }
    }

    private companion object {
        /**
         * The order has to match the icon list given to the bottom bar and the indexes used for
         * selectedTab: 0 Start, 1 Karte.
         */
        val TABS = listOf("Start", "Karte", "Melden", "Profil")
    }
}

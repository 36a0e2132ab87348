/*
 * The map tab loads nearby zones and community reports once, from the device location. It reloads
 * review alerts whenever the shown zone changes. Choosing a zone moves the geofence from the
 * previously stored zone to the new one, stores the new zone as selected and makes it the shown
 * zone. Community-check answers and confirmations or disputes of reports are sent in the screen's
 * scope, and each outcome replaces a single status line. All state is local and remembered, so it
 * resets when the screen leaves composition.
 */
package com.dalnonex.app

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalnonex.app.data.CommunityReportDto
import com.dalnonex.app.data.CommunityRepository
import com.dalnonex.app.data.OfflineOperationQueue
import com.dalnonex.app.data.ParkingZoneDto
import com.dalnonex.app.data.ParkingZoneRepository
import com.dalnonex.app.data.ReviewAlertCache
import com.dalnonex.app.data.ReviewAlertDto
import com.dalnonex.app.data.SubmissionResult
import com.dalnonex.app.domain.CommunityAnswer
import com.dalnonex.app.location.ParkingGeofenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the parking zones and community reports near the device. For the zone shown (initialZone
 * until another is chosen) it shows the review alerts and the community check.
 */
@Composable
internal fun MapContent(context: Context, initialZone: String) {
    // Answers from the backend come back on its thread: state is touched on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // Both repositories are remembered, so recompositions reuse the same instances and their
    // caches and queues.
    val zoneRepository = remember { ParkingZoneRepository(reviewCache = ReviewAlertCache(context)) }
    val communityRepository = remember { CommunityRepository(queue = OfflineOperationQueue(context)) }
    // initialZone is only read on first composition; a different value passed later does not
    // change the shown zone.
    var zoneId by remember { mutableStateOf(initialZone) }
    // Stays null when the lookup fails. The check buttons then only show a message.
    var location by remember { mutableStateOf<Location?>(null) }
    var zones by remember { mutableStateOf(emptyList<ParkingZoneDto>()) }
    var reports by remember { mutableStateOf(emptyList<CommunityReportDto>()) }
    var alerts by remember { mutableStateOf(emptyList<ReviewAlertDto>()) }
    var message by remember { mutableStateOf("") }
    // Maps a SubmissionResult to the text at the bottom. Each new result overwrites the previous
    // message.
    val sentMessage = { result: SubmissionResult ->
        message = when (result) {
            SubmissionResult.SENT -> "Danke, übermittelt."
            SubmissionResult.QUEUED -> "Keine Verbindung: wird später übermittelt."
            SubmissionResult.REJECTED -> "Wurde abgelehnt."
        }
    }

    // Runs once. Without a location, zones and reports stay empty and the lookup is not retried.
    LaunchedEffect(Unit) { withContext(Dispatchers.Main.immediate) {
        val here = currentLocation(context) ?: return@withContext run { message = "Standort unbekannt." }
        location = here
        // A failed request yields an empty list, which looks the same as no zones nearby. Zones
        // and reports are fetched one after the other.
        zones = zoneRepository.nearby(here.latitude, here.longitude).getOrNull().orEmpty()
        reports = communityRepository.nearbyReports(here.latitude, here.longitude).getOrNull().orEmpty()
    } }
    // Runs again on every zone change, and the previous lookup is cancelled when the key changes.
    LaunchedEffect(zoneId) { withContext(Dispatchers.Main.immediate) {
        // A blank id, as given when no zone was chosen, clears the alerts without making a
        // request.
        alerts = if (zoneId.isBlank()) emptyList() else zoneRepository.reviewAlerts(zoneId).getOrNull().orEmpty()
    } }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Parkplätze in der Nähe")
        // A tap unregisters the stored zone's geofence only if that zone exists and differs from
        // the tapped one, then registers the tapped zone. The message is set later by the register
        // callback. The zone is stored with usesMapWarning true even when registering fails.
        zones.forEach { zone ->
            OutlinedButton(onClick = {
                val previous = selectedParkingZone(context).id
                val geofences = ParkingGeofenceManager(context)
                if (previous.isNotBlank() && previous != zone.id) geofences.unregister(previous) { }
                geofences.register(zoneRepository.toGeofence(zone)) { result ->
                    message = if (result.isSuccess) "${zone.name} gewählt, Warnung aktiv." else "${zone.name} gewählt, Warnung nicht möglich."
                }
                selectParkingZone(context, SelectedParkingZone(zone.id, zone.name, usesMapWarning = true))
                zoneId = zone.id
            }) { Text(if (zone.id == zoneId) "✓ ${zone.name}" else zone.name) }
        }
        // A missing excerpt still shows a hint line with empty text.
        alerts.forEach { Text("Hinweis: ${it.excerpt.orEmpty()}") }
        // The check is offered whenever a zone is shown, whether it came from initialZone or a
        // tap.
        if (zoneId.isNotBlank()) {
            Text("Ist die Parkraumüberwachung hier noch aktiv?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The answer is sent as its lower-cased enum name, for example YES becomes "yes".
                listOf(CommunityAnswer.YES to "Ja", CommunityAnswer.NO to "Nein", CommunityAnswer.UNKNOWN to "Weiß ich nicht").forEach { (answer, label) ->
                    OutlinedButton(onClick = {
                        val here = location ?: return@OutlinedButton run { message = "Standort unbekannt." }
                        scope.launch {
                            // Sends the position and accuracy from the single lookup made when the
                            // screen opened, not a fresh fix.
                            sentMessage(communityRepository.submitStatusCheck(zoneId, answer.name.lowercase(), here.latitude, here.longitude, here.accuracy))
                        }
                    }) { Text(label) }
                }
            }
        }
        // The heading appears only when there are reports.
        if (reports.isNotEmpty()) Text("Meldungen in der Nähe")
        reports.forEach { report ->
            Text("${report.category} (${report.confirmationCount} Bestätigungen)")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the report id is sent. The confirmation count shown stays as loaded,
                // because the reports are not fetched again.
                Button(onClick = { scope.launch { sentMessage(communityRepository.confirmReport(report.id)) } }) { Text("Bestätigen") }
                OutlinedButton(onClick = { scope.launch { sentMessage(communityRepository.disputeReport(report.id)) } }) { Text("Bestreiten") }
            }
        }
        if (message.isNotEmpty()) Text(message)
    }
}

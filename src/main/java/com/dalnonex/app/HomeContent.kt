/*
 * Two Compose screens for the parking timer: a duration picker that hands the chosen minutes to
 * onStart, and a countdown view of a running ParkingSession whose buttons only call back to the
 * caller. Neither screen changes the session itself. The caller owns it and recomposes with the
 * new one. The countdown redraws once a second from a clock kept in local state.
 */
package com.dalnonex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStatus
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The offered choices in minutes. The default of 60 in HomeContent is one of them, so one button
 * is highlighted from the start.
 */
private val DURATIONS = listOf(15, 30, 60, 120)

/** Lets the user choose a parking duration in minutes and start the timer. */
@Composable
internal fun HomeContent(onStart: (Int) -> Unit) {
    // remember keeps the choice across recompositions only; once the picker leaves composition and
    // comes back, it starts again at 60.
    var minutes by remember { mutableIntStateOf(60) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Parkdauer wählen: $minutes Minuten")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DURATIONS.forEach { choice ->
                if (choice == minutes) {
                    // Clicking the highlighted choice does nothing, since choosing it again would
                    // change nothing.
                    Button(onClick = { }, colors = ButtonDefaults.buttonColors(containerColor = Primary)) { Text("$choice Min") }
                } else {
                    OutlinedButton(onClick = { minutes = choice }) { Text("$choice Min") }
                }
            }
        }
        // Passes the minutes shown in the text above, so 60 unless another choice was tapped.
        Button(onClick = { onStart(minutes) }, colors = ButtonDefaults.buttonColors(containerColor = Primary)) {
            Text("Parken starten")
        }
    }
}

/** The running session: remaining time counting down, status, pause or resume, extend and stop. */
@Composable
internal fun TimerContent(session: ParkingSession, onPauseResume: () -> Unit, onExtend: (Long) -> Unit, onStop: () -> Unit) {
    // This local clock is the only thing that drives the countdown. The session passed in is read
    // again on every tick.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop lives as long as the timer stays composed and is cancelled when it
    // leaves; a new session passed in does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = Instant.now()
        }
    }
    val remaining = session.remaining(now)
    val paused = session.status == ParkingSessionStatus.PAUSED
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Hours are not padded or capped at a day, while minutes and seconds get two digits: 1 h 5
        // min 9 s shows as 1:05:09, and 26 h shows as 26:00:00.
        Text("Verbleibend: %d:%02d:%02d".format(remaining.toHours(), remaining.toMinutesPart(), remaining.toSecondsPart()))
        Text(
            when (session.status) {
                ParkingSessionStatus.ACTIVE -> "Status: aktiv"
                ParkingSessionStatus.PAUSED -> "Status: pausiert"
                ParkingSessionStatus.ENDED -> "Status: beendet"
                ParkingSessionStatus.EXPIRED -> "Status: abgelaufen"
            }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label follows the status: PAUSED shows Fortsetzen and every other status shows
            // Pausieren. The actual switch is left to onPauseResume.
            Button(onClick = onPauseResume) { Text(if (paused) "Fortsetzen" else "Pausieren") }
            // Always asks for 15 more minutes.
            OutlinedButton(onClick = { onExtend(15) }) { Text("+15 Min") }
        }
        Button(onClick = onStop, colors = ButtonDefaults.buttonColors(containerColor = Primary)) { Text("Parken beenden") }
    }
}

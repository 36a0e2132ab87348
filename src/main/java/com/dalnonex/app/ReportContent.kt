/*
 * The report tab collects an optional allowed duration and an optional category. It takes the
 * current location at send time and passes everything to onSubmit. A photo goes separately to
 * onEvidenceReady whenever the camera returns one. Nothing is sent from here: message shows the
 * caller's outcome, and locationMessage only a failed location lookup.
 */
package com.dalnonex.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The chosen label is passed to onSubmit unchanged as the category.
 */
private val CATEGORIES = listOf("Parkscheibe", "Gebührenpflichtig", "Anwohnerparken")

/**
 * Reports a parking zone at the current location with an optional parking duration and a category;
 * a photo of the sign from the camera goes to onEvidenceReady.
 */
@Composable
internal fun ReportContent(
    message: String?,
    onSubmit: (Int?, String?, Double, Double) -> Unit,
    onOpenLatestReport: () -> Unit,
    onEvidenceReady: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as text: "90" becomes 90 on send, and an empty field becomes null.
    var minutes by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<String?>(null) }
    var locationMessage by remember { mutableStateOf("") }
    // The preview contract returns a Bitmap, or null when the camera is cancelled; null is
    // ignored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let(onEvidenceReady)
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Parkplatz melden")
        // Non-digits are dropped as they are typed. A number too long for Int still gives null
        // from toIntOrNull.
        OutlinedTextField(minutes, { minutes = it.filter(Char::isDigit) }, label = { Text("Erlaubte Parkdauer (Minuten)") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CATEGORIES.forEach { choice ->
                if (choice == category) {
                    // Tapping the selected category clears it again, so null is a valid category.
                    Button(onClick = { category = null }, colors = ButtonDefaults.buttonColors(containerColor = Primary)) { Text(choice) }
                } else {
                    OutlinedButton(onClick = { category = choice }) { Text(choice) }
                }
            }
        }
        // The preview contract takes no input, hence null.
        OutlinedButton(onClick = { camera.launch(null) }) { Text("Schild fotografieren") }
        Button(
            onClick = {
                scope.launch {
                    // Without a location nothing is submitted. The caller's previous message stays
                    // next to this one.
                    val here = currentLocation(context) ?: return@launch run { locationMessage = "Standort unbekannt." }
                    locationMessage = ""
                    // The duration and category are read when the location arrives, not when the
                    // button was pressed.
                    onSubmit(minutes.toIntOrNull(), category, here.latitude, here.longitude)
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Primary),
        ) { Text("Meldung senden") }
        if (locationMessage.isNotEmpty()) Text(locationMessage)
        message?.let { Text(it) }
    }
}

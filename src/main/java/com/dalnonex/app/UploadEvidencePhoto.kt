/*
 * Uploads a sign photo through CommunityRepository. On success it stores the returned media id and
 * always sets a status message. Both results are written into Compose state. The callback variant
 * gives temporary states to the same upload and then passes their contents to its callbacks.
 */
package com.dalnonex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalnonex.app.data.CommunityRepository
import com.dalnonex.app.data.OfflineOperationQueue

internal suspend fun uploadEvidencePhoto(context: Context, bitmap: Bitmap, evidenceMediaId: MutableState<String?>, reportMessage: MutableState<String?>) {
    // The upload result is a Result, and isSuccess decides both the stored id and the message
    // text.
    val result = CommunityRepository(queue = OfflineOperationQueue(context)).uploadMediaEvidence(context, bitmap)
    // The media id is only remembered when the upload succeeded.
    if (result.isSuccess) {
        evidenceMediaId.value = result.getOrNull()
    }
    // A message is set in both outcomes. The success text says the photo is marked for the next
    // report.
    reportMessage.value = if (result.isSuccess) "Schildfoto übermittelt und für die nächste Meldung vorgemerkt" else "Schildfoto konnte nicht übermittelt werden; bitte später erneut versuchen"
}

/**
 * Uploads the photo; onUploaded gets the media id only when the upload succeeded.
 */
internal suspend fun uploadReportEvidence(context: Context, bitmap: Bitmap, onUploaded: (String?) -> Unit, onMessage: (String?) -> Unit) {
    // These local states only carry the results out of uploadEvidencePhoto and are never observed
    // by the UI.
    val evidenceMediaId = mutableStateOf<String?>(null)
    val reportMessage = mutableStateOf<String?>(null)
    uploadEvidencePhoto(context, bitmap, evidenceMediaId, reportMessage)
    // The let skips onUploaded both when the upload failed and when it succeeded without an id.
    evidenceMediaId.value?.let(onUploaded)
    // onMessage is always called, with the success or the failure text.
    onMessage(reportMessage.value)
}

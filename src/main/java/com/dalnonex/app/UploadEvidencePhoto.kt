package com.dalnonex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalnonex.app.data.CommunityRepository
import com.dalnonex.app.data.OfflineOperationQueue

/**
 * On failure evidenceMediaId keeps its previous value rather than being cleared.
 */
private suspend fun uploadEvidencePhoto(context: Context, bitmap: Bitmap, evidenceMediaId: MutableState<String?>, reportMessage: MutableState<String?>) {
    val result = CommunityRepository(queue = OfflineOperationQueue(context)).uploadMediaEvidence(context, bitmap)
    // The media id is only remembered when the upload succeeded.
    if (result.isSuccess) {
        evidenceMediaId.value = result.getOrNull()
    }
    // The message is set on both outcomes, replacing any earlier one.
    reportMessage.value = if (result.isSuccess) "Schildfoto übermittelt und für die nächste Meldung vorgemerkt" else "Schildfoto konnte nicht übermittelt werden; bitte später erneut versuchen"
}

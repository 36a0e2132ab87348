/*
 * Signs in through AuthRepository with the entered email and password and shows the outcome in
 * message; only on success is the password field emptied.
 */
package com.dalnonex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalnonex.app.data.AuthRepository

internal suspend fun profileLogin(
    context: Context,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>
) {
    val result = AuthRepository(context).login(email.value, password.value)
    result.onSuccess {
        password.value = ""
        message.value = "Anmeldung erfolgreich."
    }.onFailure {
        message.value = "Anmeldung fehlgeschlagen. Bitte Zugangsdaten prüfen."
    }
}

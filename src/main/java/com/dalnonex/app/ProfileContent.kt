/*
 * The profile tab holds login fields and a logout button. Login is handed to profileLogin along
 * with the three state holders. Logout goes through AuthRepository, then sets the message and
 * finally calls onLogout, all in one coroutine on the main thread.
 */
package com.dalnonex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalnonex.app.data.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Login with e-mail and password, and logout followed by onLogout. */
@Composable
internal fun ProfileContent(context: Context, onLogout: () -> Unit) {
    // The fields, password included, are remembered only while composed, so leaving the tab clears
    // them.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Answers from the backend come back on its thread: state and service are touched on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(email.value, { email.value = it }, label = { Text("E-Mail") })
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation())
        // The holders are passed rather than their values, so profileLogin sees the text as it
        // stands when the coroutine runs.
        Button(onClick = { scope.launch { profileLogin(context, email, password, message) } }) { Text("Anmelden") }
        OutlinedButton(
            onClick = {
                scope.launch {
                    // onLogout runs only after logout returns. If logout throws, neither the
                    // message nor onLogout follow.
                    AuthRepository(context).logout()
                    message.value = "Abgemeldet."
                    onLogout()
                }
            }
        ) { Text("Abmelden") }
        // An empty message means nothing to show.
        if (message.value.isNotEmpty()) Text(message.value)
    }
}

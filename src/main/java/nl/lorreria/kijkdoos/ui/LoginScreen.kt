/*
 * Login screen: server, user and password go to Repo.login; its error message is shown under the
 * fields, and onLoggedIn runs once the account is accepted.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Keeps server and user as remembered strings and the password in a TextFieldState that is read
 * only on submit. A click sets busy, which disables the button and changes its label, clears the
 * old error and launches Repo.login. On success it calls onLoggedIn; a failure is shown under the
 * fields.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    var server by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    val pass = rememberTextFieldState()
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(Lux.black), contentAlignment = Alignment.Center) {
        Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Kijkdoosje", color = Lux.gold, style = MaterialTheme.typography.displaySmall)
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Server") }, singleLine = true)
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Gebruikersnaam") }, singleLine = true)
            OutlinedSecureTextField(pass, Modifier.fillMaxWidth(), label = { Text("Wachtwoord") })
            Button(onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // onLoggedIn runs only if login returns without throwing.
                        Repo.login(server, user, pass.text.toString())
                        onLoggedIn()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failure without a message shows its class name instead.
                        error = e.message ?: e.javaClass.simpleName
                    } finally {
                        // Runs after success, failure and cancellation alike, so the button is
                        // enabled again whatever the outcome.
                        busy = false
                    }
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Bezig met inloggen…" else "Inloggen") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/*
 * The X account tab. Logged out it explains the login, opens LoginWebActivity and imports a pasted
 * cookie string through LoginManager.importCookies; logged in (LoginStore.session) it lists what
 * the session gives and logs out. AccountPage and its parts are shared with BilibiliLoginScreen.
 */
package com.valbero.app.ui.login

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.LoginManager

/**
 * Keeps the pasted cookie text and the last import message as saveable state, and switches between
 * the logged-out and logged-in pages on the store's session.
 */
@Composable
fun LoginScreen() {
    val context = LocalContext.current
    val app = ValbeRoApp.instance
    // remember has no key, so one LoginManager is built with the application context and used
    // while the screen stays composed.
    val manager = remember { LoginManager(context = app, loginStore = app.loginStore) }
    // collectAsState keeps collecting for as long as the screen is composed, whatever the
    // lifecycle state.
    val session by app.loginStore.session.collectAsState()
    var cookies by rememberSaveable { mutableStateOf("") }
    // The message of the last import, kept across the switch to the logged-in page.
    var message by rememberSaveable { mutableStateOf<Int?>(null) }
    // The checks run in order. Blank input sets import_empty without calling the manager. A
    // successful import clears the field, and a false result sets import_failed. The message is
    // stored as a resource id, which is what lets it be saveable.
    val doImport = {
        message = when {
            cookies.isBlank() -> R.string.import_empty
            // The field is cleared only on success, so a failed paste stays in place to be edited.
            manager.importCookies(cookies) -> R.string.import_success.also { cookies = "" }
            else -> R.string.import_failed
        }
    }

    AccountPage(R.string.x_account) {
        val current = session
        if (current == null) {
            LoggedOut(
                brief = R.string.login_use_brief,
                with = R.string.login_with to R.string.login_with_desc,
                without = R.string.login_without to R.string.login_without_desc,
                open = R.string.open_login_page,
                returnNote = R.string.login_return_note,
                onOpen = { context.startActivity(Intent(context, LoginWebActivity::class.java)) },
            )
            // Any edit clears the previous message. IME Done and the check icon run the same
            // import.
            OutlinedTextField(
                value = cookies,
                onValueChange = { cookies = it; message = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("auth_token=...; ct0=...") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { doImport() }),
                trailingIcon = { IconButton(onClick = doImport) { Icon(Icons.Rounded.Check, null) } },
                shape = RoundedCornerShape(14.dp),
            )
        } else {
            LoggedIn(
                title = R.string.logged_in_x,
                name = current.screenName?.let { "@$it" } ?: current.userName,
                ready = R.string.account_ready,
                benefits = listOf(R.string.logged_benefit_1, R.string.logged_benefit_2, R.string.logged_benefit_3, R.string.logged_benefit_4),
                onLogout = { manager.logout(); message = null },
            )
        }
        // This sits outside the if/else, so it shows under whichever page is current.
        message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
    }
}

/** A scrolling page with the account's title over [content]. */
@Composable
internal fun AccountPage(title: Int, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content. Children are
    // spaced 14dp apart.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // content runs in this ColumnScope, so LoggedOut and LoggedIn lay out directly in this
        // column.
        content()
    }
}

/** What logging in brings and does not, the button that opens the web login and the note for after it. */
@Composable
internal fun LoggedOut(brief: Int, with: Pair<Int, Int>, without: Pair<Int, Int>, open: Int, returnNote: Int, onOpen: () -> Unit) {
    Text(stringResource(brief), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Each pair is a heading and a description, shown as one card, with the "with" card first.
    listOf(with, without).forEach { (head, desc) ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(stringResource(head), fontWeight = FontWeight.SemiBold)
                Text(stringResource(desc), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    Button(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text(stringResource(open)) }
    Text(stringResource(returnNote), style = MaterialTheme.typography.bodySmall)
}

/** The logged-in state: title, account name when known, the benefits and a logout button. */
@Composable
internal fun LoggedIn(title: Int, name: String?, ready: Int, benefits: List<Int>, onLogout: () -> Unit, extra: String? = null) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(title), fontWeight = FontWeight.SemiBold)
            // A null name or extra skips its line. The X page passes no extra.
            name?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            extra?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Text(stringResource(ready), style = MaterialTheme.typography.bodySmall)
        }
    }
    // One bullet line per benefit string, in list order.
    benefits.forEach { Text("• " + stringResource(it)) }
    OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.logout)) }
}

/*
 * Renders the signed-in client's support page as one scrolling column of cards: who they are and
 * their approval status, editable contact details, WhatsApp, e-mail and website links,
 * notification state, and a sign-out button. The screen keeps only the two text-field drafts.
 * Everything else arrives as parameters, and every action leaves through a callback or an external
 * intent. Saving hands the drafts to onUpdateContact. The caller then reports back through
 * actionState, which both disables the save button and picks the message shown under it. The test
 * tags are how the UI tests find these nodes.
 */
package com.example.ui.support

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.ClientApprovalStatus
import com.example.data.model.ClientProfile
import com.example.data.model.StrangerServiceCatalog
import com.example.ui.services.agencyEmailIntent
import com.example.ui.services.agencyWhatsAppIntent
import com.example.ui.services.launchExternal
import com.example.ui.theme.amberGold
import com.example.ui.theme.coralRed
import com.example.ui.theme.mintEmerald
import com.example.ui.viewmodel.PortalActionState

/**
 * onUpdateContact receives (company, phone) in that order. notificationsAllowed is only read here,
 * so the notification card changes only when the caller passes a new value after
 * onEnableNotifications runs.
 */
@Composable
fun SupportScreen(
    clientName: String,
    clientEmail: String,
    clientProfile: ClientProfile?,
    actionState: PortalActionState,
    onUpdateContact: (String, String) -> Unit,
    onSignOut: () -> Unit,
    notificationsAllowed: Boolean,
    onEnableNotifications: () -> Unit,
) {
    // Read during composition because the click lambdas below run outside it and need a Context to
    // start the intents.
    val context = LocalContext.current
    // Keyed on the stored values, so the fields refill when a stored value changes.
    var company by rememberSaveable(clientProfile?.companyName.orEmpty()) { mutableStateOf(clientProfile?.companyName.orEmpty()) }
    // While the key stays the same, the draft survives recomposition and configuration changes. A
    // null profile keys on the empty string, so when the profile loads with phone "+100" the key
    // changes and the field refills. A stored value that stays empty never resets what was typed.
    var phone by rememberSaveable(clientProfile?.phone.orEmpty()) { mutableStateOf(clientProfile?.phone.orEmpty()) }
    // A profile that has not loaded yet shows as PENDING, with its label and the amber colour,
    // rather than as a blank.
    val approval = clientProfile?.resolvedApprovalStatus() ?: ClientApprovalStatus.PENDING

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(clientName, style = MaterialTheme.typography.titleMedium)
                Text(clientEmail, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    "Status: ${approval.label}",
                    color = when (approval) {
                        // The when is used as a value, so it must name every status. A new
                        // ClientApprovalStatus constant stops this compiling until it gets a
                        // colour.
                        ClientApprovalStatus.APPROVED -> mintEmerald
                        ClientApprovalStatus.DECLINED -> coralRed
                        ClientApprovalStatus.PENDING -> amberGold
                    },
                    modifier = Modifier.testTag("support_approval_status")
                )
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Contact details", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = company, onValueChange = { company = it }, label = { Text("Company / brand") },
                    modifier = Modifier.fillMaxWidth().testTag("support_company_field")
                )
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it }, label = { Text("Phone / WhatsApp") },
                    modifier = Modifier.fillMaxWidth().testTag("support_phone_field")
                )
                // Sends the drafts exactly as typed. Only the Submitting state disables the
                // button, so a tap while Success or Error is shown submits again.
                Button(
                    onClick = { onUpdateContact(company, phone) },
                    enabled = actionState != PortalActionState.Submitting,
                    modifier = Modifier.testTag("support_save_button")
                ) { Text("Save contact details") }
                // Success and Error share the support_message tag, so a test reads either outcome
                // from one node. Any other state, Submitting included, shows no message.
                when (actionState) {
                    is PortalActionState.Success ->
                        Text(actionState.message, color = mintEmerald, modifier = Modifier.testTag("support_message"))
                    is PortalActionState.Error ->
                        Text(actionState.message, color = coralRed, modifier = Modifier.testTag("support_message"))
                    else -> Unit
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Reach ${StrangerServiceCatalog.COMPANY_NAME}", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button builds its intent at click time and passes it to launchExternal
                    // with the captured context. The website button uses a plain ACTION_VIEW of
                    // the catalog URL.
                    OutlinedButton(
                        onClick = { launchExternal(context, agencyWhatsAppIntent()) },
                        modifier = Modifier.testTag("support_whatsapp_button")
                    ) { Text("WhatsApp") }
                    OutlinedButton(
                        onClick = { launchExternal(context, agencyEmailIntent()) },
                        modifier = Modifier.testTag("support_email_button")
                    ) { Text("E-mail") }
                    OutlinedButton(
                        onClick = {
                            launchExternal(context, Intent(Intent.ACTION_VIEW, Uri.parse(StrangerServiceCatalog.WEBSITE_URL)))
                        },
                        modifier = Modifier.testTag("support_website_button")
                    ) { Text("Website") }
                }
                Text(
                    "${StrangerServiceCatalog.WHATSAPP_NUMBER} • ${StrangerServiceCatalog.PRIMARY_EMAIL}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (notificationsAllowed) "Notifications are on" else "Notifications are off",
                    modifier = Modifier.testTag("support_notification_status")
                )
                // The enable button shows only while notifications are off. Once the caller
                // reports them on, only the status line remains.
                if (!notificationsAllowed) {
                    Button(onClick = onEnableNotifications, modifier = Modifier.testTag("support_enable_notifications")) {
                        Text("Enable notifications")
                    }
                }
            }
        }

        // Signs out at once, with no confirmation. It sits last in the scrolling column, so tests
        // scroll to it before clicking.
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth().testTag("sign_out_button")) {
            Text("Sign out", color = coralRed)
        }
    }
}

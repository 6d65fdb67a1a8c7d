/*
 * Shows the client's chat with the agency and sends new messages. Once the messages have loaded
 * they are listed as bubbles, scrolled to the newest, and passed to onMarkAsSeen when any is
 * unread by the client. A row of chips picks the linked project a new message belongs to. The send
 * button passes that project's id and title, with the draft, to onSendMessage. The draft and the
 * chosen project are kept with rememberSaveable, so they survive a configuration change.
 */
package com.example.ui.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.ClientChatMessage
import com.example.data.model.ClientProject
import com.example.data.model.StrangerServiceCatalog
import com.example.ui.theme.coralRed
import com.example.ui.theme.cyberViolet
import com.example.ui.theme.electricBlue
import com.example.ui.viewmodel.PortalActionState
import com.example.ui.viewmodel.UiState
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun ClientChatScreen(
    clientName: String,
    linkedProjects: List<ClientProject>,
    messagesState: UiState<List<ClientChatMessage>>,
    actionState: PortalActionState,
    onSendMessage: (String, String, String) -> Unit,
    onMarkAsSeen: (List<ClientChatMessage>) -> Unit,
) {
    var draft by rememberSaveable { mutableStateOf("") }
    // Blank id means a general message, linked to no project.
    var projectId by rememberSaveable { mutableStateOf("") }
    // The title is looked up from the chosen id on every composition. When projectId is "" or no
    // longer matches a linked project, firstOrNull returns null and the title becomes "".
    val projectTitle = linkedProjects.firstOrNull { it.id == projectId }?.title.orEmpty()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Chat with ${StrangerServiceCatalog.COMPANY_NAME}", style = MaterialTheme.typography.titleMedium)
        // weight(1f) gives the message area all the height left after the title, chips, error line
        // and input row, so the input row stays at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (messagesState) {
                is UiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is UiState.Error -> Text(messagesState.message, color = coralRed)
                is UiState.Success -> {
                    val messages = messagesState.data
                    // Runs whenever the shown list changes, so admin messages are marked read once seen.
                    LaunchedEffect(messages) {
                        if (messages.any { it.isUnreadByClient }) onMarkAsSeen(messages)
                    }
                    val listState = rememberLazyListState()
                    // This is keyed on the count, not the list, so the view jumps only when
                    // messages are added or removed. Going from 4 to 5 messages scrolls to index
                    // 4, while an edit to an existing message leaves the scroll position alone.
                    LaunchedEffect(messages.size) {
                        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
                    }
                    // The empty note shares the Box with the LazyColumn, which is still composed
                    // with no items.
                    if (messages.isEmpty()) {
                        Text(
                            "No messages yet, $clientName. Say hello to the team!",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().testTag("chat_messages"),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(messages) { ChatBubble(it) }
                    }
                }
            }
        }
        // The chips show only when projects are linked. With none, projectId stays "" and every
        // message is general.
        if (linkedProjects.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // "General" is selected whenever projectId is blank, and choosing it resets the id
                // to "".
                FilterChip(selected = projectId.isBlank(), onClick = { projectId = "" }, label = { Text("General") })
                linkedProjects.forEach { project ->
                    FilterChip(
                        selected = projectId == project.id,
                        onClick = { projectId = project.id },
                        label = { Text(project.title) },
                        modifier = Modifier.testTag("chat_project_${project.id}")
                    )
                }
            }
        }
        // Only a failed action is shown on this screen. Other action states draw nothing here.
        if (actionState is PortalActionState.Error) {
            Text(actionState.message, color = coralRed, modifier = Modifier.testTag("chat_error"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                placeholder = { Text("Type a message") },
                modifier = Modifier.weight(1f).testTag("chat_message_field")
            )
            // The current projectId and its resolved title go out with the draft, and then the
            // draft is emptied. The chosen project stays selected for the next message.
            Button(
                onClick = {
                    onSendMessage(projectId, projectTitle, draft)
                    draft = ""
                },
                modifier = Modifier.testTag("chat_send_button")
            ) { Text("Send") }
        }
    }
}

/**
 * Draws one message as a card at most 300dp wide. Admin messages sit on the left in violet and the
 * client's own on the right in blue, both at 22% alpha.
 */
@Composable
private fun ChatBubble(message: ClientChatMessage) {
    val fromAdmin = message.isFromAdmin
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (fromAdmin) Alignment.CenterStart else Alignment.CenterEnd) {
        Card(
            modifier = Modifier.widthIn(max = 300.dp).testTag(if (fromAdmin) "chat_message_admin" else "chat_message_client"),
            colors = CardDefaults.cardColors(
                containerColor = (if (fromAdmin) cyberViolet else electricBlue).copy(alpha = 0.22f)
            )
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                // A blank sender name falls back to the company name for admin messages and to
                // "You" for the client's own.
                Text(
                    message.senderName.ifBlank { if (fromAdmin) StrangerServiceCatalog.COMPANY_NAME else "You" },
                    style = MaterialTheme.typography.labelMedium
                )
                if (message.projectTitle.isNotBlank()) {
                    Text(
                        message.projectTitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(message.message, style = MaterialTheme.typography.bodyMedium)
                // The time is formatted with the pattern dd MMM yyyy, HH:mm in the device's
                // default locale. A null createdAt, or a null result from toDate(), shows
                // "Sending…" instead.
                Text(
                    message.createdAt?.toDate()?.let { SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(it) }
                        ?: "Sending…",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

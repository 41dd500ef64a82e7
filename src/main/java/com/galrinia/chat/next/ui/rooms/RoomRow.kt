package com.galrinia.chat.next.ui.rooms

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galrinia.chat.next.R
import com.galrinia.chat.next.rooms.RoomListItem
import com.galrinia.chat.next.rooms.UiMembership
import com.galrinia.chat.next.rooms.UiPreview

/** One room: name, marks, latest-message preview, counts, and for an invite its Join button. */
@Composable
internal fun RoomRow(item: RoomListItem, onJoin: () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.displayName ?: stringResource(R.string.rooms_unnamed),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (item.isDirect) Mark(stringResource(R.string.rooms_direct))
            if (item.encrypted == true) Mark(stringResource(R.string.rooms_encrypted))
        }
        val preview = when (val p = item.preview) {
            is UiPreview.Message ->
                if (p.sender == null) p.body else stringResource(R.string.rooms_preview_message, p.sender, p.body)
            UiPreview.Unavailable -> stringResource(R.string.rooms_preview_unavailable)
            UiPreview.Other -> stringResource(R.string.rooms_preview_other)
            UiPreview.Empty -> null
        }
        if (preview != null) {
            Text(
                text = preview,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row {
            if (item.unreadMessages > 0) Mark(stringResource(R.string.rooms_unread, item.unreadMessages))
            if (item.notificationCount > 0) Mark(stringResource(R.string.rooms_notifications, item.notificationCount))
            if (item.mentionCount > 0) Mark(stringResource(R.string.rooms_mentions, item.mentionCount))
        }
        if (item.membership == UiMembership.INVITED) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.inviterName?.let { stringResource(R.string.rooms_invited_by, it) }
                        ?: stringResource(R.string.rooms_invited),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Button(onClick = onJoin) { Text(stringResource(R.string.rooms_join)) }
            }
        }
    }
}

@Composable
private fun Mark(text: String) {
    Spacer(Modifier.width(8.dp))
    Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
}

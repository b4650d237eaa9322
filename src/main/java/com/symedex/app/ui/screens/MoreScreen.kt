/*
 * Lays out a scrolling column with a muted subtitle and one grouped list, and each row takes its
 * icon, tone and localized texts from one MORE_DESTINATIONS entry. The screen keeps no state of
 * its own and leaves navigation entirely to the caller's onOpen callback.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.MORE_DESTINATIONS
import com.symedex.app.ui.components.ListGroup
import com.symedex.app.ui.components.ListRow
import com.symedex.app.ui.components.RowDivider
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted

/**
 * Settings & tools hub: a Planning group listing every MORE_DESTINATIONS entry.
 * Pure navigation — each row opens its destination's route.
 */
@Composable
fun MoreScreen(onOpen: (route: String) -> Unit) {
    // verticalScroll lets a long destination list scroll down to the trailing spacer, and spacedBy
    // puts 20dp between the subtitle, the group and the spacer.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            tr.nav.moreSubtitle,
            color = appTextMuted,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 4.dp),
        )

        ListGroup(tr.nav.groupPlanning) {
            MORE_DESTINATIONS.forEachIndexed { i, dest ->
                ListRow(
                    icon = dest.icon,
                    tone = dest.tone,
                    title = dest.label(tr),
                    subtitle = dest.description(tr),
                    onClick = { onOpen(dest.route) },
                )
                // Dividers go only between rows: with three entries lastIndex is 2, so dividers
                // follow rows 0 and 1 and none trails the last row.
                if (i != MORE_DESTINATIONS.lastIndex) RowDivider()
            }
        }

        // Adds 16dp of bottom room below the group, on top of the 20dp arrangement spacing.
        Spacer(Modifier.height(16.dp))
    }
}

/*
 * Renders the settings screen as one scrolling column of grouped rows. The profile card is built
 * from the auth client's current user. Below it come the language and theme pickers, a
 * notification permission row, a rewards group fed by the promotions status call, provider link
 * buttons, support and about links, and sign-out. Local flags (sheet, replaceOpen, passwordOpen)
 * decide which picker or dialog is drawn after the column. The two dialogs hand their network work
 * to suspend helpers that report back through callbacks. A successful link replacement bumps
 * refreshKey, which reruns the status fetch so the rewards group reloads.
 */
package com.symedex.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.symedex.app.BuildConfig
import com.symedex.app.data.remote.AccessSummary
import com.symedex.app.data.remote.PromotionsApi
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.components.IconTile
import com.symedex.app.ui.components.ListGroup
import com.symedex.app.ui.components.ListRow
import com.symedex.app.ui.components.OptionSheet
import com.symedex.app.ui.components.RowDivider
import com.symedex.app.ui.components.Tone
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.MoneyProgress
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.num
import com.symedex.app.ui.i18n.Strings
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.prefs.UserPrefs
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appPill
import com.symedex.app.ui.theme.appPillText
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appSurfaceRaised
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Facebook
import io.github.jan.supabase.auth.providers.Google
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bytes per mebibyte. Dividing byte counts by it gives the MB figures in the attachment usage
 * line, so 5,242,880 bytes becomes 5.0 before formatting.
 */
private const val MB = 1024.0 * 1024.0

/**
 * Recipient for both the feedback mail and the account-deletion mail built below.
 */
private const val SUPPORT_EMAIL = "support@moneymanager.example"

/**
 * Hands the URI to whichever app handles ACTION_VIEW, which covers both web pages and mailto links
 * here.
 */
private fun openUri(context: Context, uri: String) {
    try {
        // NEW_TASK is added because the context comes from LocalContext and is not required to be
        // an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // No activity can handle the link; fail silently rather than crash.
    }
}

/**
 * Offers plain text through the system share sheet. It is used for the app share row and the
 * invite link.
 */
private fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Wrapping the send intent in a chooser makes the user pick the target app each time instead
    // of a remembered default.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * store receives short status text through lastMessage and performs sign-out. onReplayTour is
 * passed straight to the support row.
 */
@Composable
fun SettingsScreen(store: AppStore, onReplayTour: () -> Unit) {
    // Reads the current localized strings once for this composition. Every label below comes from
    // s.
    val s = tr
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // access stays null until a fetch succeeds with a non-null summary. accessError lets
    // RewardsGroup tell a failure apart from still loading.
    var access by remember { mutableStateOf<AccessSummary?>(null) }
    var accessError by remember { mutableStateOf(false) }
    // Incrementing this restarts the LaunchedEffect below and fetches the access status again. The
    // replace-link dialog's success path is what bumps it.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Holds "lang", "theme" or null, and selects which OptionSheet is drawn after the column.
    var sheet by remember { mutableStateOf<String?>(null) }
    var replaceOpen by remember { mutableStateOf(false) }
    var passwordOpen by remember { mutableStateOf(false) }

    // Runs on first composition and again on each refreshKey change. A status whose access is null
    // also counts as an error, so the rewards group shows the failure text instead of the
    // placeholder. access keeps its old value during a refetch, so the previous rewards stay
    // visible until the new result arrives.
    LaunchedEffect(refreshKey) {
        accessError = false
        runCatching { PromotionsApi.status().access }
            .onSuccess { access = it; accessError = it == null }
            .onFailure { accessError = true }
    }

    // Re-read the notification permission whenever the screen resumes.
    var notificationsOn by remember {
        // Seeded once from the current permission. The resume observer below updates it after the
        // user returns from system settings.
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a different owner gets a fresh observer. onDispose removes the
    // observer so it stops writing state once the screen leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Read on every recomposition and not remembered, so the profile card reflects whatever user
    // the client holds at that moment. Reading the session status recomposes here when it changes
    // (a link completed through the redirect back to the app).
    SupabaseModule.client.auth.sessionStatus.collectAsState().value
    // The user is read directly rather than remembered, so it always matches the session status
    // collected just above.
    val user = SupabaseModule.client.auth.currentUserOrNull()
    val metadata = user?.userMetadata
    // The name is taken from full_name, then name in the user metadata, then the part of the email
    // before the @, and finally the empty string.
    val displayName = listOf("full_name", "name")
        .firstNotNullOfOrNull { key -> metadata?.get(key)?.jsonPrimitive?.contentOrNull }
        ?: user?.email?.substringBefore('@')
        ?: ""
    // Null when neither metadata key holds a string, which switches the profile card to the
    // initial-letter circle.
    val avatarUrl = listOf("avatar_url", "picture")
        .firstNotNullOfOrNull { key -> metadata?.get(key)?.jsonPrimitive?.contentOrNull }
    // A user with no provider entry is treated as "email", so the card still gets a label.
    val provider = user?.appMetadata?.get("provider")?.jsonPrimitive?.contentOrNull ?: "email"
    // Held in state so the link buttons and the set-password button update right after a change.
    // It is seeded again whenever the client's user changes its identities (a link completed
    // through the redirect back to the app); the changes made here assign it explicitly.
    var linkedProviders by remember(user?.identities) { mutableStateOf<List<String>>(user?.identities?.map { it.provider } ?: emptyList()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Profile
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = appSurface,
            border = BorderStroke(1.dp, appBorder),
        ) {
            // The avatar is fixed at 64 dp and clipped to a circle in both branches, so the card's
            // height does not change between them.
            Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // A remote picture is cropped to fill the circle. Without a URL, the first letter
                // of the display name is drawn on a pill-coloured disc.
                if (avatarUrl != null) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(appPill),
                        contentAlignment = Alignment.Center,
                    ) {
                        // For an empty display name, take(1) yields an empty string, so the disc
                        // shows no letter.
                        Text(
                            text = displayName.take(1).uppercase(),
                            color = appPillText,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(text = displayName, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text(text = user?.email ?: "", color = appTextMuted, fontSize = 14.sp)
                    // Any provider value other than google or facebook, including the email
                    // fallback, shows the email label.
                    val providerLabel = when (provider) {
                        "google" -> s.settings.providerGoogle
                        "facebook" -> s.settings.providerFacebook
                        else -> s.settings.providerEmail
                    }
                    Text(
                        text = providerLabel,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(appSurfaceRaised)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Preferences.
        ListGroup(title = s.settings.preferences) {
            // Tapping opens the language sheet. Any stored code other than "bn" is labelled
            // English.
            ListRow(
                title = s.settings.language,
                icon = Icons.Outlined.Language,
                tone = Tone.Green,
                onClick = { sheet = "lang" },
                value = {
                    Text(
                        when (UserPrefs.lang) { "bn" -> s.prefs.bangla; else -> s.prefs.english },
                        color = appTextMuted, fontSize = 14.sp,
                    )
                },
            )
            RowDivider()
            // Tapping opens the theme sheet. Values other than "light" and "dark", including
            // "system", show the system label.
            ListRow(
                title = s.settings.appearance,
                icon = Icons.Outlined.Contrast,
                tone = Tone.Violet,
                onClick = { sheet = "theme" },
                value = {
                    Text(
                        when (UserPrefs.theme) {
                            "light" -> s.prefs.light
                            "dark" -> s.prefs.dark
                            else -> s.prefs.system
                        },
                        color = appTextMuted, fontSize = 14.sp,
                    )
                },
            )
        }

        // Permissions
        ListGroup(title = s.settings.permissions) {
            // Shows a static allowed label when notifications are on. Otherwise it shows a button
            // that opens this package's notification settings. Coming back fires ON_RESUME, which
            // refreshes notificationsOn and swaps the button for the label.
            ListRow(
                title = s.settings.notifications,
                icon = Icons.Outlined.Notifications,
                tone = Tone.Blue,
                subtitle = s.settings.notificationsHint,
                value = {
                    if (notificationsOn) {
                        Text(s.app.allowed, color = appPillText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Button(onClick = {
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            try {
                                context.startActivity(intent)
                            } catch (_: ActivityNotFoundException) {
                                // No settings activity on this device; nothing else to do here.
                            }
                        }) { Text(s.settings.allow) }
                    }
                },
            )
        }

        // Receives the fetched access and error flag. For invites, the localized invite message is
        // put before the link and sent through the share sheet.
        RewardsGroup(
            access = access,
            failed = accessError,
            onReplace = { replaceOpen = true },
            onShareInvite = { link -> shareText(context, "${s.settings.inviteMessage} $link") },
        )

        // Sign in
        ListGroup(title = s.settings.signIn) {
            // Each provider button toggles: it unlinks when that provider is already an identity
            // on the user and links it otherwise.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The identity is looked up on the client's current user at click time rather than
                // from linkedProviders. After the call, the identities are read again into
                // linkedProviders so the label flips. Any exception posts loadFailed to
                // store.lastMessage and leaves linkedProviders unchanged.
                Button(
                    onClick = {
                        scope.launch {
                            runCatching {
                                val auth = SupabaseModule.client.auth
                                val identity = auth.currentUserOrNull()?.identities?.firstOrNull { it.provider == "google" }
                                // identityId is preferred, and the identity's id is used when
                                // identityId is null.
                                if (identity != null) auth.unlinkIdentity(identity.identityId ?: identity.id) else auth.linkIdentity(Google)
                                linkedProviders = auth.currentUserOrNull()?.identities?.map { it.provider } ?: emptyList()
                            }.onFailure { store.lastMessage = s.settings.loadFailed }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label follows linkedProviders, which the click handler and the remember
                    // key above keep in step with the user.
                    Text(if (linkedProviders.contains("google")) s.settings.unlinkGoogle else s.settings.linkGoogle)
                }
                // Same toggle as the Google button, keyed on the "facebook" provider.
                Button(
                    onClick = {
                        scope.launch {
                            runCatching {
                                val auth = SupabaseModule.client.auth
                                val identity = auth.currentUserOrNull()?.identities?.firstOrNull { it.provider == "facebook" }
                                if (identity != null) auth.unlinkIdentity(identity.identityId ?: identity.id) else auth.linkIdentity(Facebook)
                                linkedProviders = auth.currentUserOrNull()?.identities?.map { it.provider } ?: emptyList()
                            }.onFailure { store.lastMessage = s.settings.loadFailed }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (linkedProviders.contains("facebook")) s.settings.unlinkFacebook else s.settings.linkFacebook)
                }
                // Setting a password is offered only while there is no email identity. The
                // dialog's success path adds "email", which hides the button without a refetch.
                if (!linkedProviders.contains("email")) {
                    OutlinedButton(
                        onClick = { passwordOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(s.settings.setPassword) }
                }
            }
        }

        // Support
        ListGroup(title = s.settings.support) {
            // Starts the onboarding tour again through the callback from the caller.
            ListRow(s.settings.replayTour, icon = Icons.Outlined.School, tone = Tone.Violet,
                subtitle = s.settings.replayTourHint, onClick = onReplayTour)
            RowDivider()
            // Shares a fixed promotional message followed by the site link.
            ListRow(s.settings.shareApp, icon = Icons.Outlined.IosShare, tone = Tone.Green,
                subtitle = s.settings.shareAppHint,
                onClick = { shareText(context, "${s.settings.shareAppMessage} https://wallet.example") })
            RowDivider()
            // The subject is URL-encoded so spaces and non-Latin text, such as Bangla labels,
            // survive inside the mailto URI.
            ListRow(s.settings.feedback, icon = Icons.Outlined.MailOutline, tone = Tone.Blue,
                subtitle = s.settings.feedbackHint,
                onClick = { openUri(context, "mailto:$SUPPORT_EMAIL?subject=${Uri.encode(s.settings.feedback)}") })
        }

        // About
        ListGroup(title = s.settings.about) {
            // The site path includes the current language code, so the page opens in the language
            // chosen in preferences.
            ListRow(
                s.settings.aboutApp, icon = Icons.Outlined.AccountBalanceWallet, tone = Tone.Green,
                onClick = { openUri(context, "https://wallet.example/${UserPrefs.lang}") },
            )
            RowDivider()
            ListRow(
                s.settings.privacy, icon = Icons.Outlined.Lock, tone = Tone.Slate,
                onClick = { openUri(context, "https://wallet.example/${UserPrefs.lang}/privacy") },
            )
            RowDivider()
            ListRow(
                s.settings.terms, icon = Icons.Outlined.Description, tone = Tone.Slate,
                onClick = { openUri(context, "https://wallet.example/${UserPrefs.lang}/terms") },
            )
            RowDivider()
            // This row has no click action and only displays the build's version name.
            ListRow(
                s.settings.version, icon = Icons.Outlined.Info, tone = Tone.Slate,
                value = { Text(BuildConfig.VERSION_NAME, color = appTextMuted, fontSize = 14.sp) },
            )
        }

        // Account
        ListGroup(title = s.settings.account) {
            // Sign-out is left to the store. The screen itself clears no state.
            ListRow(
                s.settings.signOut, icon = Icons.AutoMirrored.Outlined.Logout, tone = Tone.Slate,
                subtitle = s.settings.signOutHint, onClick = { store.signOut() },
            )
            RowDivider()
            // Account deletion is requested by mail to support rather than performed in the app.
            // The row is styled as destructive.
            ListRow(
                s.settings.deleteAccount, icon = Icons.Outlined.DeleteOutline, destructive = true,
                subtitle = s.settings.deleteAccountHint,
                onClick = {
                    openUri(
                        context,
                        "mailto:$SUPPORT_EMAIL?subject=${Uri.encode(s.settings.deleteSubject)}",
                    )
                },
            )
        }

        // Extra space at the bottom so the last group is not flush with the screen edge while
        // scrolling.
        Spacer(Modifier.height(12.dp))
    }

    // Language and theme pickers.
    when (sheet) {
        "lang" -> OptionSheet(
            title = s.settings.language,
            options = listOf("en" to s.prefs.english, "bn" to s.prefs.bangla),
            selected = UserPrefs.lang,
            onSelect = { scope.launch { applyLanguage(context, it) } },
            onDismiss = { sheet = null },
        )
        "theme" -> OptionSheet(
            title = s.settings.appearance,
            options = listOf("light" to s.prefs.light, "dark" to s.prefs.dark, "system" to s.prefs.system),
            selected = UserPrefs.theme,
            onSelect = { scope.launch { applyTheme(context, it) } },
            onDismiss = { sheet = null },
        )
    }

    // The dialogs are drawn outside the scrolling column so they overlay it. A successful
    // replacement closes the dialog and bumps refreshKey so the rewards group shows the new share
    // status.
    if (replaceOpen) ReplaceShareDialog(onDismiss = { replaceOpen = false }, onSuccess = { replaceOpen = false; refreshKey++ })
    // On success the dialog closes, a confirmation is posted, and "email" is added once to
    // linkedProviders so the set-password button disappears.
    if (passwordOpen) PasswordDialog(
        onDismiss = { passwordOpen = false },
        onSuccess = {
            passwordOpen = false
            store.lastMessage = s.settings.passwordSet
            if (!linkedProviders.contains("email")) linkedProviders = linkedProviders + "email"
        },
    )
}

// Rewards: share promotion, invite & earn and attachment quota.
@Composable
internal fun RewardsGroup(
    access: AccessSummary?,
    failed: Boolean,
    onReplace: () -> Unit,
    onShareInvite: (String) -> Unit,
) {
    // Reads the localized strings once for this group.
    val s = tr
    // While access is null, the group shows either the failure text or an ellipsis placeholder,
    // depending on failed.
    ListGroup(title = s.settings.rewards) {
        if (access == null) {
            Text(
                if (failed) s.settings.loadFailed else "…",
                modifier = Modifier.padding(20.dp),
                color = appTextMuted, fontSize = 14.sp,
            )
        } else {
            // The first matching case wins. Exempt comes first, then an active status with a grace
            // end, then revoked, then active with a URL, then a referral unlock, then none. For
            // example, an active status with both graceEndsAt and a URL shows the grace text, not
            // the verified text.
            val promo = if (access.exempt) s.settings.shareExempt
            else if (access.share.graceEndsAt != null && access.status == "active")
                // The condition above has already checked graceEndsAt for null. take(10) keeps the
                // yyyy-MM-dd part of an ISO-8601 timestamp before formatting.
                s.settings.shareGrace(fmtDate(access.share.graceEndsAt!!.take(10)))
            else if (access.status == "revoked") s.settings.shareRevoked
            else if (access.status == "active" && access.share.url != null)
                // With no lastCheckedAt, the verified-never text is shown instead of a date.
                access.share.lastCheckedAt?.let { s.settings.shareVerified(fmtDate(it.take(10))) } ?: s.settings.shareVerifiedNever
            else if (access.unlockedBy == "referral") s.settings.shareByReferral
            else s.settings.shareNone
            // Exempt users get no click action, so the row cannot open the replace dialog for
            // them.
            ListRow(
                title = s.settings.shareTitle,
                subtitle = promo,
                icon = Icons.Outlined.Share,
                tone = Tone.Blue,
                onClick = if (access.exempt) null else onReplace,
            )
            // The invite row shows qualifying referrals out of the total, followed by a hint on a
            // second line.
            RowDivider()
            // Invite & earn
            ListRow(
                title = s.settings.inviteTitle,
                subtitle = "${s.settings.inviteProgress(num(access.referrals.qualifying), num(access.referrals.total))}\n${s.settings.inviteHint}",
                icon = Icons.Outlined.GroupAdd,
                tone = Tone.Violet,
                value = {
                    val url = access.referrals.link.ifBlank { null }
                    if (url != null) Button(onClick = { onShareInvite(url) }) { Text(s.common.share) }
                },
            )
            RowDivider()
            // Attachment quota row: an amber icon tile, then a column holding either a locked
            // message or a usage bar with text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTile(icon = Icons.Outlined.AddPhotoAlternate, tone = Tone.Amber)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(s.settings.attachmentsTitle, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // Locked is shown when attachments are not unlocked or the quota is zero or
                    // negative. That also keeps the division below from ever dividing by zero.
                    if (!access.attachments.unlocked || access.attachments.quotaBytes <= 0L) {
                        Text(s.settings.attachmentsLocked, color = appTextMuted, fontSize = 13.sp)
                    } else {
                        // The fraction is used over quota, so 3,145,728 used of 10,485,760 gives
                        // 0.3.
                        MoneyProgress(
                            progress = access.attachments.usedBytes.toFloat() / access.attachments.quotaBytes,
                        )
                        // Used bytes go through num with 1 and the quota with 0. For example,
                        // 1,572,864 used of 10,485,760 passes 1.5 and 10.0 to num before the " MB"
                        // suffix is appended.
                        Text(
                            s.settings.attachmentsUsage(num(access.attachments.usedBytes / MB, 1) + " MB", num(access.attachments.quotaBytes / MB, 0) + " MB"),
                            color = appTextMuted, fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Collects a replacement share link and submits it. Submit is enabled only for a non-blank URL
 * while no request is running, which prevents a double submission.
 */
@Composable
private fun ReplaceShareDialog(onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val s = tr
    val scope = rememberCoroutineScope()
    // The dialog's own state: the typed URL, the last error shown, and whether a request is in
    // progress. All three reset when the dialog leaves composition.
    var url by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    FormDialog(
        title = s.settings.replaceLink,
        confirmLabel =
            if (submitting) s.promo.verifying else s.promo.verify,
        canSubmit = url.isNotBlank() && !submitting,
        onDismiss = onDismiss,
        onSubmit = {
            submitting = true
            error = null
            scope.launch { submitReplaceShare(url, onSuccess, s, { error = it }, { submitting = it }) }
        },
    ) {
        // A hint line, the link field and, after a failed attempt, the error text in the expense
        // colour.
        Text(s.promo.step2Hint, color = appTextMuted, fontSize = 13.sp)
        FormField(url, { url = it }, s.promo.linkLabel)
        error?.let { Text(it, color = expense, fontSize = 12.sp) }
    }
}

/**
 * Sets a password on the account. Save is enabled once the input has at least 8 characters. Errors
 * from the helper appear below the field.
 */
@Composable
private fun PasswordDialog(onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val s = tr
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    FormDialog(
        title = s.settings.setPassword,
        confirmLabel = s.common.save,
        canSubmit = password.length >= 8,
        onDismiss = onDismiss,
        onSubmit = {
            scope.launch { submitPassword(password, onSuccess, s, { error = it }) }
        },
    ) {
        // The field is masked with PasswordVisualTransformation and kept to a single line.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(s.auth.password) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = expense, fontSize = 12.sp) }
    }
}

/**
 * Submits a replacement share link the same way the gate verifies one. Success closes the dialog;
 * a refusal shows the server's errors, or the localized default when it sends none.
 */
private suspend fun submitReplaceShare(
    url: String,
    onSuccess: () -> Unit,
    s: Strings,
    setError: (String?) -> Unit,
    setSubmitting: (Boolean) -> Unit,
) {
    // Only two outcomes reach the dialog: onSuccess, or an error text. The submitting flag is
    // cleared in both cases.
    try {
        val response = PromotionsApi.submit(url)
        if (response.success) {
            onSuccess()
        } else {
            // A list of errors is joined with newlines. When the list is empty, the single error
            // field is used, and failing that the localized verifyFailed. For example, errors
            // ["a", "b"] show as two lines.
            setError(response.errors.ifEmpty { listOf(response.error ?: s.promo.verifyFailed) }.joinToString("\n"))
        }
    } catch (e: Exception) {
        // Thrown exceptions, such as network failures, show their message, or networkFailed when
        // the message is null.
        setError(e.message ?: s.promo.networkFailed)
    } finally {
        // Cleared on every path, so the confirm button never stays on "Verifying".
        setSubmitting(false)
    }
}

/** Sets a password on the signed-in account; the server's message shows on failure. */
private suspend fun submitPassword(
    password: String,
    onSuccess: () -> Unit,
    s: Strings,
    setError: (String?) -> Unit,
) {
    // Updates the signed-in user with the new password. onSuccess is reached only if that call
    // returns without throwing.
    try {
        SupabaseModule.client.auth.updateUser { this.password = password }
        onSuccess()
    } catch (e: Exception) {
        // On failure, the exception's message is shown, falling back to the localized
        // connectFailed text.
        setError(e.message ?: s.settings.connectFailed)
    }
}

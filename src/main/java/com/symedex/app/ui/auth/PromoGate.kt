/*
 * Decides whether the signed-in user sees the app at all, from the rewards server's promo status.
 * PromoGate asks PromotionsApi.status() on start, and again whenever loadKey is bumped. It keeps
 * the answer, derives a granted flag from it and caches that flag per user in SharedPreferences,
 * so a later launch can start from it. While access is granted the wrapped content is shown, with
 * a grace banner above it when the server reports one. Otherwise the gate shows a retry screen, a
 * spinner or ShareToUnlock. ShareToUnlock's Verify and Refresh actions end by calling back into
 * PromoGate to reload the status.
 */
package com.symedex.app.ui.auth

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.symedex.app.data.remote.AccessSummary
import com.symedex.app.data.remote.PromoShareConfig
import com.symedex.app.data.remote.PromoStatusResponse
import com.symedex.app.data.remote.PromotionsApi
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.OutlineAction
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBackground
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appPill
import com.symedex.app.ui.theme.appPillText
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import com.symedex.app.ui.theme.warning
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/*
 * The promo access check. The app shell is shown only while the rewards server says this user's
 * access is granted; everyone else gets the share-to-unlock screen.
 */

private const val PREFS = "promo_access"

/**
 * Last server answer per user id. It only saves the spinner on the next launch and keeps a
 * granted user in the app while the server can't be reached; every server answer replaces it.
 */
private fun cachedGranted(context: Context, userId: String?): Boolean =
    userId != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("granted_$userId", false)

/**
 * A null user id writes nothing. The key includes the id, so each user who signs in on this device
 * keeps a separate answer.
 */
private fun cacheGranted(context: Context, userId: String?, granted: Boolean) {
    if (userId == null) return
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("granted_$userId", granted).apply()
}

/** Forgets the cached access state; called on sign out. */
fun clearPromoAccessCache(context: Context) {
    // clear() drops every key in the promo_access file, so the cached answers of every user are
    // forgotten, not only the current one.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
}

/** Access is granted as the server's access summary says; without one, an "active" status grants. */
private fun PromoStatusResponse.isGranted(): Boolean = access?.granted ?: (status == "active")

/** The grace period runs while access is still active but the shared post can't be seen. */
private fun AccessSummary.graceEndsAt(): String? =
    share.graceEndsAt?.takeIf { status == "active" }

/**
 * The when below is ordered: granted comes first, then failed, then a missing response. So a
 * cached grant keeps the app open even while the request fails. A failed first check shows the
 * retry screen instead of an endless spinner.
 */
@Composable
fun PromoGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Null when no session exists. cachedGranted then returns false and cacheGranted skips the
    // write.
    val userId = SupabaseModule.client.auth.currentUserOrNull()?.id
    // Keyed on userId, so switching accounts restarts granted from that user's cached value and
    // drops the previous user's response.
    var granted by remember(userId) { mutableStateOf(cachedGranted(context, userId)) }
    var response by remember(userId) { mutableStateOf<PromoStatusResponse?>(null) }
    // Not keyed on userId. The effect resets it to false at the start of every run anyway.
    var failed by remember { mutableStateOf(false) }
    // Bumped by Try again, Refresh status and a successful Verify: each asks the server again.
    var loadKey by remember { mutableIntStateOf(0) }
    // True while a granted user in grace has the share screen open to fix the link.
    var fixing by remember { mutableStateOf(false) }

    // Reruns when the user changes or loadKey is bumped. A failure leaves response, granted and
    // the cache as they were.
    LaunchedEffect(userId, loadKey) {
        failed = false
        runCatching { PromotionsApi.status() }
            .onSuccess {
                response = it
                // With no access summary, status "active" grants. When a summary exists, its
                // granted flag wins even if the status is "active".
                granted = it.isGranted()
                cacheGranted(context, userId, granted)
                // Leaves the fix screen once the server no longer reports a grace period.
                if (it.access?.graceEndsAt() == null) fixing = false
            }
            .onFailure { failed = true }
    }

    // Copied to a local val because a delegated var can't be smart-cast; the else branch needs a
    // non-null response.
    val current = response
    // Null while no response has arrived, when the response has no access summary, and when grace
    // applies but the access status is not "active".
    val graceEndsAt = current?.access?.graceEndsAt()
    when {
        // Setting fixing sends a granted user to ShareToUnlock with a Cancel button, without
        // losing the grant.
        granted && !fixing -> {
            if (graceEndsAt == null) {
                content()
            } else {
                Column(Modifier.fillMaxSize()) {
                    GraceBanner(graceEndsAt, Modifier.statusBarsPadding(), onFix = { fixing = true })
                    // The banner already padded for the status bar, so the content consumes that
                    // inset instead of padding for it a second time.
                    Box(Modifier.weight(1f).consumeWindowInsets(WindowInsets.statusBars)) { content() }
                }
            }
        }
        // The server can't be reached and no granted answer is on file: only the error shows.
        failed -> GateError(onRetry = { loadKey++ })
        // Reached only when access is not granted, no failure is recorded and no answer has come
        // yet, as on a first launch for this user.
        current == null -> GateLoading()
        else -> ShareToUnlock(
            response = current,
            onReload = { loadKey++ },
            onCancel = if (granted) ({ fixing = false }) else null,
        )
    }
}

@Composable
private fun GateLoading() {
    Box(Modifier.fillMaxSize().background(appBackground), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = accent)
    }
}

@Composable
private fun GateError(onRetry: () -> Unit) {
    val s = tr
    Box(Modifier.fillMaxSize().background(appBackground).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.widthIn(max = 400.dp),
        ) {
            Text(s.promo.serverUnreachable, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(s.promo.checkFailed, color = appTextMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
            PrimaryAction(s.promo.tryAgain, onRetry, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp))
        }
    }
}

@Composable
private fun ShareToUnlock(response: PromoStatusResponse, onReload: () -> Unit, onCancel: (() -> Unit)?) {
    val s = tr
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated vars so submitPromo can read and write
    // them. refreshing is used only here, so it is delegated.
    val link = remember { mutableStateOf("") }
    val errors = remember { mutableStateOf<List<String>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    val access = response.access
    // Either the top-level status or the access status being "revoked" counts as paused. Paused
    // changes only the heading.
    val paused = response.status == "revoked" || access?.status == "revoked"

    Box(Modifier.fillMaxSize().background(appBackground)) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 32.dp)
                .widthIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(response.config.appTitle, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(if (paused) s.promo.pausedTitle else s.promo.unlockTitle, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(s.promo.subtitle, color = appTextMuted, fontSize = 14.sp)
            }
            // Shown without a fix button, since the user is already on the screen that fixes the
            // link.
            access?.graceEndsAt()?.let { GraceBanner(it, onFix = null) }
            Text(s.promo.intro, fontSize = 14.sp)

            // Step 1: share the post.
            GateCard {
                StepTitle("1", s.promo.step1Title)
                Text(s.promo.step1Body, color = appTextMuted, fontSize = 13.sp)
                // A share error replaces only the post preview. Step 2 and the invite card still
                // show, so a user can paste a link made elsewhere.
                if (response.config.shareError != null) {
                    Text(s.promo.shareLoadFailed, color = expense, fontSize = 13.sp)
                } else {
                    PostPreviewCard(response.config)
                }
            }

            // Step 2: paste the link to the share and verify it.
            GateCard {
                StepTitle("2", s.promo.step2Title)
                Text(s.promo.step2Hint, color = appTextMuted, fontSize = 13.sp)
                FormField(link.value, { link.value = it }, s.promo.linkLabel)
                Text(s.promo.pasteLink, color = appTextMuted, fontSize = 12.sp)
                errors.value.forEach { Text(it, color = expense, fontSize = 13.sp) }
                PrimaryAction(
                    if (submitting.value) s.promo.verifying else s.promo.verify,
                    {
                        // Set before the coroutine starts, so the button disables at once and a
                        // second tap can't launch another submission.
                        submitting.value = true
                        // Old errors are cleared before the new attempt, so only the latest
                        // attempt's errors show.
                        errors.value = emptyList()
                        scope.launch { submitPromo(onReload, s, link, errors, submitting) }
                    },
                    enabled = link.value.isNotBlank() && !submitting.value,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                )
                OutlineAction(
                    s.promo.refresh,
                    {
                        // Taps are ignored while a revalidate is in flight. The label stays the
                        // same, so nothing shows that a refresh is running.
                        if (!refreshing) {
                            refreshing = true
                            scope.launch {
                                // Asks the server to look at the shared post again, then reloads
                                // the status; a failure shows up through that reload.
                                runCatching { PromotionsApi.revalidate() }
                                // Reset whether revalidate succeeded or threw, because runCatching
                                // swallows its errors. onReload then bumps loadKey in PromoGate.
                                refreshing = false
                                onReload()
                            }
                        }
                    },
                    Modifier.fillMaxWidth(),
                )
                Text(s.promo.policy, color = appTextMuted, fontSize = 12.sp)
            }

            // Or unlock through a referral.
            val inviteLink = access?.referrals?.link.orEmpty()
            GateCard {
                Text(s.promo.inviteTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(s.promo.inviteBody, color = appTextMuted, fontSize = 13.sp)
                // orEmpty turns a missing referrals summary or link into "", which hides the share
                // button.
                if (inviteLink.isNotBlank()) {
                    OutlineAction(s.promo.shareInvite, { shareInvite(context, inviteLink) }, Modifier.fillMaxWidth())
                }
            }

            // Only a granted user fixing the link gets Cancel, which returns to the app by
            // clearing fixing.
            onCancel?.let { TextButton(onClick = it, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(s.common.cancel) } }
        }
    }
}

private fun shareInvite(context: Context, link: String) {
    // The link goes out as plain text through the system chooser. A null chooser title lets the
    // platform pick its default heading.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The rounded, bordered container shared by the share step, the link step and the invite card. Its
 * content is stacked in a column with 10 dp gaps.
 */
@Composable
private fun GateCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = appSurface,
        border = BorderStroke(1.dp, appBorder),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun StepTitle(number: String, title: String) {
    // The step number sits in a 28 dp pill-colored circle to the left of the step title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(appPill),
            contentAlignment = Alignment.Center,
        ) {
            Text(number, color = appPillText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The post to share, drawn like a Facebook post; its Share button opens the share dialog. */
@Composable
private fun PostPreviewCard(config: PromoShareConfig) {
    val s = tr
    val uriHandler = LocalUriHandler.current
    val preview = config.preview
    // Falls back to the preview's permalink when the config has no post URL. shareUrl in turn
    // falls back to postUrl, so with neither config URL set, all three buttons open the permalink.
    val postUrl = config.sharePostUrl ?: preview?.permalink
    val shareUrl = config.shareUrl ?: postUrl
    // A null URL does nothing. Any exception from openUri, such as no app able to handle the link,
    // is dropped.
    fun open(url: String?) { if (url != null) runCatching { uriHandler.openUri(url) } }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = appBackground,
        border = BorderStroke(1.dp, appBorder),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without an avatar URL, an empty circle of the same 36 dp size keeps the header
                // layout unchanged.
                if (preview?.authorAvatarUrl != null) {
                    AsyncImage(
                        model = preview.authorAvatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(Modifier.size(36.dp).clip(CircleShape).background(appPill))
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(preview?.authorName ?: s.promo.fbFallbackName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(s.promo.fbPublic, color = appTextMuted, fontSize = 11.sp)
                }
            }
            Text(preview?.text ?: s.promo.fbFallbackText, fontSize = 13.sp)
            // The image shows only when the preview has one. It is capped at 220 dp high and
            // cropped to fill the width.
            preview?.imageUrl?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Like and Comment both open the post itself. Only Share uses shareUrl.
                TextButton(onClick = { open(postUrl) }) { Text(s.promo.fbLike, color = appTextMuted, fontSize = 13.sp) }
                TextButton(onClick = { open(postUrl) }) { Text(s.promo.fbComment, color = appTextMuted, fontSize = 13.sp) }
                TextButton(onClick = { open(shareUrl) }) { Text(s.promo.fbShare, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** Warns that the shared post can't be seen and access ends on [graceEndsAt] unless fixed. */
@Composable
private fun GraceBanner(graceEndsAt: String, modifier: Modifier = Modifier, onFix: (() -> Unit)?) {
    val s = tr
    // A 14%-alpha warning fill with a solid warning border sets the banner apart from the normal
    // surface cards.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = warning.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, warning),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(s.promo.graceTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Only the first ten characters, the date part of a timestamp, reach fmtDate.
                Text(s.promo.graceBody(fmtDate(graceEndsAt.take(10))), color = appTextMuted, fontSize = 12.sp)
            }
            // The fix button appears only when onFix is given. PromoGate passes one for the banner
            // above the app content; ShareToUnlock passes null.
            onFix?.let { TextButton(onClick = it) { Text(s.promo.fixNow, color = accent, fontWeight = FontWeight.SemiBold) } }
        }
    }
}

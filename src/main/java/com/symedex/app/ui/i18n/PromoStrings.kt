package com.symedex.app.ui.i18n

/**
 * UI strings for the share-to-unlock (promo) flow and the promo invite card.
 * The defaults are the English texts.
 */
data class PromoStrings(
    // Shared gate-screen chrome
    val serverUnreachable: String = "Couldn't reach the server",
    val checkFailed: String = "Couldn't check your access",
    val tryAgain: String = "Try again",
    // Share-to-unlock screen
    val shareLoadFailed: String = "Couldn't load the sharing details. Please try again.",
    val subtitle: String = "Free for everyone",
    val pausedTitle: String = "Your access was paused",
    val unlockTitle: String = "Support us with one share",
    val intro: String = "Money Manager is free. Help us grow by sharing our post publicly " +
        "on your Facebook profile, then paste the link to your share.",
    val step1Title: String = "Share our post to your Facebook profile",
    val step1Body: String = "Tap Share on the post below, choose \"Share to Feed\" and set the " +
        "audience to Public so it can be verified.",
    val step2Title: String = "Paste the link to your share",
    val step2Hint: String = "Open your shared post → ••• → Copy link.",
    val linkLabel: String = "Your shared post URL",
    val verifying: String = "Verifying your share…",
    val verify: String = "Verify my share",
    val pasteLink: String = "Paste the link to your public Facebook share of our post.",
    val verifyFailed: String = "Verification failed. Check the link and try again.",
    val networkFailed: String = "Couldn't reach the server. Try again.",
    val refresh: String = "Refresh status",
    val policy: String = "We check your shared post about once a week. If it's deleted or " +
        "hidden, we'll email you and give you 14 days to fix it before access pauses.",
    // Facebook post card
    val fbFallbackName: String = "Facebook post",
    val fbFallbackText: String = "Tap Share to post it on your Facebook profile.",
    val fbPublic: String = "Public · 🌐",
    val fbLike: String = "👍  Like",
    val fbComment: String = "💬  Comment",
    val fbShare: String = "↗  Share",
    // Promo invite card
    val inviteTitle: String = "Or invite a friend",
    val inviteBody: String = "When a friend signs up with your link, confirms their email and " +
        "shares the post, your app unlocks too. Each friend also adds 5 MB/day for photo attachments.",
    val shareInvite: String = "Share invite link",
    val graceTitle: String = "We can't see your shared post",
    val graceBody: (date: String) -> String =
        { date -> "Make it public again or share again before $date to keep access." },
    val fixNow: String = "Fix now",
)

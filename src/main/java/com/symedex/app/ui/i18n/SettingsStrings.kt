package com.symedex.app.ui.i18n

/**
 * Settings screen strings: Preferences, the share status row, the invite center, the attachment
 * meter, Sign-in methods, Support, About and Account.
 */
data class SettingsStrings(
    val title: String = "Settings",
    // Connected accounts
    val providerGoogle: String = "Google account",
    val providerFacebook: String = "Facebook account",
    val providerEmail: String = "Email account",
    // Preferences
    val preferences: String = "Preferences",
    val language: String = "Language",
    val appearance: String = "Appearance",
    val permissions: String = "Permissions",
    val notifications: String = "Notifications",
    val notificationsHint: String = "Bill and loan reminders",
    // Verification status row
    val rewards: String = "Support & rewards",
    val shareTitle: String = "Your shared post",
    val shareVerified: (String) -> String = { "Verified · checked $it" },
    val shareVerifiedNever: String = "Verified",
    val shareGrace: (String) -> String = { "We can't see it — fix before $it" },
    val shareRevoked: String = "Not visible — access paused",
    val shareNone: String = "Not shared yet",
    val shareExempt: String = "Owner account — no share needed",
    val shareByReferral: String = "Unlocked by a friend's invite",
    val replaceLink: String = "Use a different link",
    // Invite center
    val inviteTitle: String = "Invite friends",
    val inviteProgress: (String, String) -> String = { qualifying, total -> "$qualifying qualified · $total joined" },
    val inviteHint: String = "A friend qualifies after confirming their email and sharing our post. Each adds 5 MB/day for photos (up to 50 MB).",
    val shareInvite: String = "Share",
    val inviteMessage: String =
        "I track my money with Money Manager — it's free. Join with my link:",
    // Attachment meter
    val attachmentsTitle: String = "Photo attachments",
    val attachmentsLocked: String = "Locked — invite a friend to unlock",
    val attachmentsUsage: (String, String) -> String = { used, quota -> "$used of $quota used today" },
    // Connected accounts section header + labels
    val signIn: String = "Sign-in methods",
    val connected: String = "Connected",
    val connect: String = "Connect",
    val connectFailed: String = "Couldn't connect. Please try again.",
    val emailPassword: String = "Email & password",
    val setPassword: String = "Set password",
    val changePassword: String = "Change password",
    val passwordSet: String = "Password saved",
    val newPassword: String = "New password (at least 8 characters)",
    // Support
    val support: String = "Support",
    val replayTour: String = "Show the tour again",
    val replayTourHint: String = "A quick walk through the app",
    val shareApp: String = "Share the app",
    val shareAppHint: String = "Help a friend take control of their money",
    val shareAppMessage: String =
        "Money Manager — a free app to track income, expenses, budgets and savings:",
    val feedback: String = "Send feedback",
    val feedbackHint: String = "Report a problem or suggest an idea",
    // About
    val about: String = "About",
    val aboutApp: String = "About Money Manager",
    val privacy: String = "Privacy policy",
    val terms: String = "Terms of service",
    val version: String = "Version",
    // Account
    val account: String = "Account",
    val signOut: String = "Sign out",
    val signOutHint: String = "Your records stay safe — sign back in any time",
    val deleteAccount: String = "Delete account",
    val deleteAccountHint: String = "Your account and data will be permanently deleted",
    val deleteSubject: String = "Delete my Money Manager account",
    val loadFailed: String = "Couldn't load your rewards. Check your connection.",
    val allow: String = "Allow",
    val linkGoogle: String = "Link Google",
    val unlinkGoogle: String = "Unlink Google",
    val linkFacebook: String = "Link Facebook",
    val unlinkFacebook: String = "Unlink Facebook",
)

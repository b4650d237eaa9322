/*
 * Holds the English text for the sign-in and sign-up screen as one immutable value; every field
 * has a default, so callers pass only the strings they want to replace.
 */
package com.symedex.app.ui.i18n

/**
 * As a data class, a translated set can be made with copy(...) from these defaults, and two
 * instances are equal only when every string matches. The terms and privacy values repeat wording
 * that also appears inside agreeNote, so editing one leaves the others unchanged.
 */
data class LoginStrings(
    val authFailed: String         = "Authentication failed",
    val signUpHint: String         = "Create an account to sync your data.",
    val signInHint: String         = "Sign in to access your dashboard.",
    val email: String              = "Email",
    val password: String           = "Password",
    val pleaseWait: String         = "Please wait...",
    val signUp: String             = "Sign up",
    val signIn: String             = "Sign in",
    val haveAccount: String        = "Already have an account? Sign in",
    val newHere: String            = "New here? Create an account",
    val agreeNote: String          = "By creating an account, you agree to our Terms of Service and Privacy Policy.",
    val terms: String              = "Terms of Service",
    val privacy: String            = "Privacy Policy",
    val continueGoogle: String     = "Continue with Google",
    val continueFacebook: String   = "Continue with Facebook",
    val orEmail: String            = "or with email",
    val oauthFailed: String        = "Couldn't open sign-in. Please try again.",
    val inviteCode: String         = "Invite code (optional)",
    val checkEmail: String         = "Check your email to confirm your account, then sign in.",
)

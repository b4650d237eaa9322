/*
 * Checks the signed-out start: with any stored session cleared before launch, the login screen
 * must show its Google and Facebook buttons and the email and password fields.
 */
package com.symedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** With no stored session, the spinner gives way to the login screen. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signedOutStartShowsLogin() {
        Backend.signOut()
        Backend.launch()
        // Waits for the first button before asserting the rest, so the other checks run once the
        // login screen has replaced the spinner.
        compose.waitForText("Continue with Google")
        compose.onNodeWithText("Continue with Facebook").assertExists()
        compose.onNodeWithText("Email").assertExists()
        compose.onNodeWithText("Password").assertExists()
    }
}

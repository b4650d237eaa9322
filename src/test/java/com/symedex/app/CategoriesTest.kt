/*
 * Drives the Categories screen, opened from the More menu, against the backend database and reads
 * the categories row back with row() after each change. One test adds an income category with a
 * colour, renames and recolours it, then deletes it after confirming. It then tries to delete
 * Food, which two seeded transactions still use, and expects the server's refusal. That refusal
 * must leave Food's row unchanged and queue nothing in the Room outbox.
 */
package com.symedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.local.AppDatabase
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Categories in expense and income sections; add with a colour, edit, delete after confirming;
 * a category still in use is refused by the server and stays, with nothing queued.
 */
@RunWith(AndroidJUnit4::class)
class CategoriesTest {
    /**
     * The rule starts no activity, because Backend.launch is called after Food and its
     * transactions are seeded.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns one "type color" string per matching row. An empty list means the row is gone, and a
     * null colour prints as "null".
     */
    private fun row(email: String, name: String) = Backend.query(
        "select type, color from categories where user_id = ? and name = ?", Backend.userId(email), name,
    ) { it.getString(1) + " " + it.getString(2) }

    @Test
    fun addEditDeleteCategories() {
        val email = Backend.signedInUser()
        val uid = Backend.userId(email)
        val food = MoneyTestKit.category(uid, "Food", "expense")
        // Together with the next line, these two expenses reference Food, so deleting Food later
        // is refused.
        MoneyTestKit.tx(uid, food, "expense", 320, "lunch", LocalDate.now())
        MoneyTestKit.tx(uid, food, "expense", 80, "tea", LocalDate.now())
        Backend.launch()
        MoneyTestKit.more(compose, "Categories")
        compose.waitForText("Expenses")
        compose.onNodeWithText("Income").assertExists()

        // Add an income category with a chosen colour.
        compose.onNodeWithText("＋ Add").performClick()
        compose.waitForText("New category")
        compose.onNodeWithText("Name").performTextInput("Salary")
        // An Income heading is already on screen before the form opens, so the second match is
        // taken as the form's type choice.
        compose.onAllNodesWithText("Income")[1].performClick()
        // Swatches are found by their hex code as content description, and the same hex is what
        // the color column stores.
        compose.onNodeWithContentDescription("#10B981").performClick()
        compose.onNodeWithText("Create").performClick()
        compose.waitForText("Category created")
        compose.waitForText("Salary")
        assertEquals(listOf("income #10B981"), row(email, "Salary"))
        MoneyTestKit.gone(compose, "Category created")

        // Edit its name and colour.
        compose.onNodeWithContentDescription("Edit Salary").performClick()
        compose.waitForText("Edit category")
        compose.onNodeWithText("Name").performTextReplacement("Wages")
        compose.onNodeWithContentDescription("#3B82F6").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Category updated")
        compose.waitForText("Wages")
        assertEquals(listOf("income #3B82F6"), row(email, "Wages"))
        MoneyTestKit.gone(compose, "Category updated")

        // Delete only after confirming.
        compose.onNodeWithContentDescription("Delete Wages").performClick()
        // A substring match, since the dialog text goes on past the quoted name.
        compose.waitForText("Delete \"Wages\"?", substring = true)
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Category deleted")
        assertEquals(emptyList<String>(), row(email, "Wages"))
        MoneyTestKit.gone(compose, "Category deleted")

        // Food still has transactions: the server refuses, and it stays listed with nothing queued.
        compose.onNodeWithContentDescription("Delete Food").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("This is still used elsewhere. Remove or reassign what uses it first.")
        compose.onNodeWithText("Food").assertExists()
        // Food was inserted without a colour and is left exactly as it was.
        assertEquals(listOf("expense null"), row(email, "Food"))
        val outbox = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).pendingOpDao()
        // A count of 0 shows the refused delete was not queued for a later retry.
        assertEquals(0, runBlocking { outbox.count() })
    }
}

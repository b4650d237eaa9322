/*
 * Runs the wishlist screens under Robolectric with Compose, steering the UI by visible text and
 * then checking through Backend.query what reached the database. addPurchaseAndDelete follows one
 * item from creation, with an attached PNG, through purchase into an expense, then adds and
 * deletes a second item. purchaseCategoryPrecedence skips the UI and calls Repository directly to
 * check which category each purchase lands in. pickPngInPicker answers the image picker that the
 * UI opens.
 */
package com.symedex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.remote.Repository
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Wishlist items are added (with an uploaded image), purchased into an expense, and deleted. */
@RunWith(AndroidJUnit4::class)
class WishlistTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Finds the node showing this exact label and replaces its whole text, so earlier input is
     * dropped; onNodeWithText fails if no node or more than one node matches.
     */
    private fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

    @Test
    fun addPurchaseAndDelete() {
        // The email is kept so that the user id can be looked up after the item is saved.
        val email = Backend.signedInUser()
        val scenario = Backend.launch()
        compose.waitForText("More")
        compose.onNodeWithText("More").performClick()
        compose.waitForText("Wishlist")
        // performScrollTo brings the entry into view first, since it can sit below the visible
        // part of the More list.
        compose.onNodeWithText("Wishlist").performScrollTo().performClick()
        compose.waitForText("Add wishlist item")

        compose.onNodeWithText("Add wishlist item").performClick()
        compose.type("Title", "Bike")
        compose.type("Estimated cost", "250")
        compose.onNodeWithText("High").performClick()
        compose.onNodeWithText("Attach image (optional)").performClick()
        // Lets the click finish starting the picker activity, so pickPngInPicker finds the started
        // request.
        compose.waitForIdle()
        pickPngInPicker(scenario)
        compose.waitForText("1 file attached")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Wishlist item added")
        compose.onNodeWithText("Bike").assertExists()
        val uid = Backend.userId(email)
        // single() fails on zero or on several rows, so this proves exactly one item was saved
        // with this title, priority and cost, and yields its id and image path for the later
        // checks.
        val (itemId, image) = Backend.query(
            "select id::text, image_path from wishlist_items where user_id = ? and title = 'Bike' and priority = 'high' and estimated_cost = 250", uid,
        ) { it.getString(1) to it.getString(2) }.single()
        // The uploaded image must exist in the bucket under the path stored on the item and be
        // non-empty.
        assertEquals(1, Backend.query("select 1 from stub.objects where bucket = 'wishlist_images' and path = ? and size > 0", image) { 1 }.size)

        // Purchased without a category: the expense goes to the "Wishlist" category, linked to the item.
        // The snackbar covers the card's button on this small screen until it goes.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Wishlist item added").fetchSemanticsNodes().isEmpty() }
        // substring = true matches the button even when its label carries more text than these
        // words.
        compose.onNodeWithText("Mark purchased", substring = true).performScrollTo().performClick()
        compose.waitForText("Confirm purchase")
        compose.type("Amount paid", "240")
        compose.onNodeWithText("Confirm purchase").performClick()
        compose.waitForText("Marked as purchased and added to transactions")
        // The purchased item leaves the list; waiting for that keeps the database checks below
        // from running before the purchase is stored.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bike").fetchSemanticsNodes().isEmpty() }
        assertEquals("purchased", Backend.query("select status from wishlist_items where id = ?::uuid", itemId) { it.getString(1) }.single())
        // Expects one expense of 240, the amount paid rather than the 250 estimate, in the
        // Wishlist category, dated today and linked back through source_type and source_id.
        assertEquals(
            listOf(Triple("Wishlist", 240.0, LocalDate.now().toString())),
            Backend.query(
                "select c.name, t.amount, t.date::text from transactions t join categories c on c.id = t.category_id " +
                    "where t.user_id = ? and t.type = 'expense' and t.source_type = 'wishlist_item' and t.source_id = ?::uuid",
                uid, itemId,
            ) { Triple(it.getString(1), it.getDouble(2), it.getString(3)) },
        )

        compose.onNodeWithText("Add wishlist item").performClick()
        compose.type("Title", "Lamp")
        compose.type("Estimated cost", "30")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Lamp")
        // Waits for the row itself, not just the card, so the delete below acts on an item that is
        // already saved.
        compose.waitUntil(10_000) { Backend.query("select 1 from wishlist_items where title = 'Lamp' and user_id = ?", uid) { 1 }.size == 1 }
        compose.onNodeWithContentDescription("Delete Lamp from wishlist").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Item removed")
        compose.onNodeWithText("Lamp").assertDoesNotExist()
        // Zero rows shows the delete reached the database, not only the list on screen.
        assertEquals(0, Backend.query("select 1 from wishlist_items where title = 'Lamp' and user_id = ?", uid) { 1 }.size)
    }

    /** A chosen category wins; without one the "Wishlist" category is reused once it exists. */
    @Test
    fun purchaseCategoryPrecedence() {
        val uid = Backend.userId(Backend.signedInUser())
        runBlocking {
            // A is bought with the Food category; B and C are bought with none. The dates rise
            // from A to C, so ordering by date below gives A, B, C.
            val food = Repository.insertCategory(name = "Food", type = "expense")
            val a = Repository.insertWishlistItem(title = "A", estimatedCost = 10.0, priority = "low")
            val b = Repository.insertWishlistItem(title = "B", estimatedCost = 20.0, priority = "low")
            val c = Repository.insertWishlistItem(title = "C", estimatedCost = 30.0, priority = "low")
            assertEquals("purchased", Repository.purchaseWishlistItem(a, 9.0, food.id, "2026-03-01").status)
            Repository.purchaseWishlistItem(b, 19.0, null, "2026-03-02")
            Repository.purchaseWishlistItem(c, 29.0, null, "2026-03-03")
        }
        assertEquals(
            listOf("A:Food", "B:Wishlist", "C:Wishlist"),
            Backend.query(
                "select t.note || ':' || c.name from transactions t join categories c on c.id = t.category_id where t.user_id = ? order by t.date", uid,
            ) { it.getString(1) },
        )
        // Exactly one Wishlist category: B's purchase created it and C's purchase reused it rather
        // than adding a second.
        assertEquals(1, Backend.query("select 1 from categories where user_id = ? and name = 'Wishlist' and type = 'expense'", uid) { 1 }.size)
    }
}

/** Answers the open image picker (GetContent) with a small PNG, as the user picking a photo. */
fun pickPngInPicker(scenario: ActivityScenario<MainActivity>) {
    // A 64 by 48 RGB image written as PNG to a temporary file, so the picked file has real image
    // content.
    val file = File.createTempFile("pick", ".png")
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
    scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        // The request the click on "Attach image" started; the picker must have been launched
        // before this runs. The result returns RESULT_OK with the file's Uri as its data, as a
        // picked photo would.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

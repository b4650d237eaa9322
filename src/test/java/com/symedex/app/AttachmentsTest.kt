/*
 * Drives the app under Robolectric with Compose test rules against the backend database reached
 * through Backend. The first test checks three things: a receipt picked for a new expense is
 * compressed, stored and can be read back, while a non-image file is refused and the expense is
 * still saved. That test signs up a fresh user, seeds a Food category and launches MainActivity.
 * addExpense then fills the form and answers the picker intent with a file Uri, and the results
 * are read back by SQL from transactions and stub.objects. The second test checks
 * ImageCompressor's size arithmetic and its refusal of non-images directly, with no screen
 * involved.
 */
package com.symedex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.symedex.app.data.media.ImageCompressor
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import com.symedex.app.data.remote.PromotionsApi
import com.symedex.app.data.remote.Repository
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** A picked image is compressed, uploaded through a signed upload and shown through a signed URL. */
@RunWith(AndroidJUnit4::class)
class AttachmentsTest {
    /**
     * The rule starts no activity, because each test launches MainActivity itself through
     * Backend.launch, which first closes the one launched before.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so the context is fetched on every use and always belongs to the running test's
     * application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // As on a device, data that is no image decodes to nothing (the host's decoder would make one up).
    @Before fun realDecoder() = ShadowBitmapFactory.setAllowInvalidImageData(false)

    private fun file(name: String, write: (File) -> Unit): Uri = Uri.fromFile(File(app.cacheDir, name).also(write))

    /**
     * A blank RGB image encoded by the host JVM's ImageIO. The size is part of the file name, so
     * images of different sizes do not overwrite each other.
     */
    private fun png(w: Int, h: Int) = file("photo-${w}x$h.png") { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * Text that does not decode as an image. Both tests use it for the refusal cases.
     */
    private fun text() = file("notes.txt") { it.writeText("not a picture") }

    /** Adds an expense in category Food with the receipt the image picker hands back. */
    private fun addExpense(scenario: ActivityScenario<MainActivity>, note: String, receipt: Uri) {
        compose.onNodeWithText("＋ Add").performClick()
        compose.onNodeWithText("Select a category").performClick()
        compose.onNodeWithText("Food").performClick()
        compose.onNodeWithText("Amount (BDT)").performTextInput("250")
        compose.onNodeWithText("Note (optional)").performTextInput(note)
        // performScrollTo brings the button into view before the click in case the form is taller
        // than the screen.
        compose.onNodeWithText("Attach receipt (optional)").performScrollTo().performClick()
        // Lets the click start the picker first, so the shadow activity has a started intent to
        // hand back.
        compose.waitForIdle()
        scenario.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            // The result is delivered to the same intent with the Uri as its data, the way a
            // system picker returns a chosen file.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(receipt))
        }
        compose.waitForText("1 file attached")
        compose.onNodeWithText("Save").performClick()
    }

    /**
     * coalesce turns a missing proof_path into an empty string. single() fails when no row or more
     * than one row has the note, so notes must be unique within a test.
     */
    private fun proofPath(uid: UUID, note: String): String =
        Backend.query("select coalesce(proof_path, '') from public.transactions where user_id = ? and note = ?", uid, note) { it.getString(1) }.single()

    @Test
    fun pickedReceiptIsUploadedAndShownThroughSignedUrl() {
        val uid = Backend.userId(Backend.signedInUser())
        Backend.exec("insert into public.categories(user_id, name, type) values (?, 'Food', 'expense')", uid)
        val scenario = Backend.launch()
        compose.waitForText("Transactions")
        compose.onNodeWithText("Transactions").performClick()
        compose.waitForText("＋ Add")

        // Not an image: the expense is kept, the attachment is refused with its message.
        addExpense(scenario, "Paper bill", text())
        compose.waitForText("Saved, but only photos can be attached.")
        // The snackbar can show before the row is written, so the database is polled for up to 10
        // seconds before proof_path is read.
        compose.waitUntil(10_000) { Backend.query("select 1 from public.transactions where user_id = ? and note = 'Paper bill'", uid) { 1 }.isNotEmpty() }
        assertEquals("", proofPath(uid, "Paper bill"))

        // 3200x2400 is larger than the 1600-pixel long edge, so the image is scaled to 1600x1200
        // by the rule checked below and re-encoded before upload.
        addExpense(scenario, "Lunch", png(3200, 2400))
        compose.waitForText("Transaction added")
        compose.waitUntil(10_000) { Backend.query("select 1 from public.transactions where user_id = ? and note = 'Lunch'", uid) { 1 }.isNotEmpty() }
        val path = proofPath(uid, "Lunch")
        assertTrue(path.isNotEmpty())
        // The stored object is found by the path the transaction holds in the receipts bucket. Its
        // owner must be the signed-in user.
        val stored = Backend.query("select content_type, size, owner from stub.objects where bucket = 'receipts' and path = ?", path) {
            Triple(it.getString(1), it.getLong(2), it.getObject(3) as UUID)
        }.single()
        assertEquals("image/webp", stored.first)
        assertTrue(stored.second > 0)
        assertEquals(uid, stored.third)

        // Shown later: View attachment reads it back through a signed URL.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("View attachment"))
        compose.onNodeWithContentDescription("View attachment").performClick()
        compose.waitForText("View attachment")
        val url = runBlocking { Repository.signedUrl("receipts", path) }
        // The test signs its own URL for the same path. Matching the byte count against the stored
        // size shows the whole object is served.
        assertEquals(stored.second.toInt(), URL(url).readBytes().size)

        // A confirm the server refuses (nothing was uploaded at that path) is not taken as confirmed.
        val refused = runCatching { runBlocking { PromotionsApi.confirmUpload("receipts", "$uid/none.webp") } }.exceptionOrNull()
        assertEquals("Upload not found", refused?.message)
    }

    @Test
    fun compressorFitsTheLongEdgeAndRefusesNonImages() {
        // Long edge down to 1600, never up; each side at least 1 pixel.
        assertEquals(1600 to 1200, ImageCompressor.fitWithin(4000, 3000))
        assertEquals(800 to 600, ImageCompressor.fitWithin(800, 600))
        assertEquals(1 to 1600, ImageCompressor.fitWithin(1, 8000))
        // Power-of-two decode sample that keeps the long edge at or above 1600.
        assertEquals(2, ImageCompressor.sampleSize(4000, 3000))
        assertEquals(1, ImageCompressor.sampleSize(3000, 1000))
        assertEquals(4, ImageCompressor.sampleSize(6400, 100))

        val out = ImageCompressor.compress(app.contentResolver, png(2400, 1800))
        assertEquals("image/webp", out.contentType)
        assertTrue(out.bytes.isNotEmpty())
        // The @Before setting stops Robolectric from inventing a bitmap, so text fails to decode
        // and compress throws its own exception type.
        assertThrows(ImageCompressor.UnsupportedImageException::class.java) {
            ImageCompressor.compress(app.contentResolver, text())
        }
    }
}

package com.symedex.app.data.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

/**
 * Image pipeline: bounds → decode → apply EXIF orientation →
 * downscale to ≤1600px long edge → re-encode as WebP @ 80%.
 *
 * Design notes:
 * - `BitmapFactory.Options.inJustDecodeBounds = true` first reads out
 *   dimensions without allocating the bitmap. Used to compute a
 *   sample-size before the real decode.
 * - `inSampleSize` is a power of 2; the explicit matrix scale brings
 *   the bitmap to the final target exactly.
 * - Orientation is read from the original `Uri` via `ExifInterface`. The
 *   bitmap we compress is already pixel-rotated by `Matrix.postRotate`
 *   so the output ships with correct pixel orientation.
 *
 * The output is a `ByteArray` + the mime type ("image/webp").
 */
object ImageCompressor {
    /** Long edge target. */
    const val MAX_EDGE_PX: Int = 1600

    /** WebP quality knob. */
    const val QUALITY: Int = 80

    data class Compressed(
        val bytes: ByteArray,
        val contentType: String,
    )

    /** Thrown when the input cannot be decoded as an image. */
    class UnsupportedImageException : Exception("unsupported_image")

    /**
     * Decode the image at [uri], rotate via EXIF, downscale to fit
     * inside `MAX_EDGE_PX`, and re-encode.
     */
    fun compress(
        resolver: ContentResolver,
        uri: Uri,
    ): Compressed {
        // Probe dimensions only first — cheap.
        val opts =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        resolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
        /**
         * Covers both a failed probe and a null stream: the probe then never runs, so no positive
         * size is reported and the image is rejected.
         */
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw UnsupportedImageException()
        }
        val sample = sampleSize(opts.outWidth, opts.outHeight)
        val realOpts =
            BitmapFactory.Options().apply {
                inSampleSize = sample
            }
        val bmp =
            resolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, realOpts)
            } ?: throw UnsupportedImageException()

        // EXIF rotate (0 if no stream can be opened). We open a fresh
        // stream rather than seek to avoid floundering on a non-seekable
        // provider.
        val rotateDeg =
            resolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                // Mirrored and transposed orientations fall through to 0 degrees, so no flip is
                // applied.
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f

        /**
         * Measured on the sampled bitmap, not the probed original size.
         */
        val (targetW, targetH) = fitWithin(bmp.width, bmp.height, MAX_EDGE_PX)
        val matrix =
            Matrix().apply {
                // Scaling uses the unrotated width and height, and rotation is applied after it.
                // With 90 or 270 degrees the output's width and height are swapped.
                postScale(targetW.toFloat() / bmp.width, targetH.toFloat() / bmp.height)
                if (rotateDeg != 0f) postRotate(rotateDeg)
            }
        val rotated =
            Bitmap.createBitmap(
                bmp,
                0,
                0,
                bmp.width,
                bmp.height,
                matrix,
                true,
            )
        /**
         * createBitmap can return the source itself when nothing changes, and recycling it then
         * would destroy the result.
         */
        if (rotated !== bmp) bmp.recycle()

        val out = ByteArrayOutputStream()
        // WEBP_LOSSY exists from API 30; older devices use the legacy WEBP format.
        @Suppress("DEPRECATION")
        val format =
            if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        rotated.compress(format, QUALITY, out)
        rotated.recycle()
        return Compressed(
            bytes = out.toByteArray(),
            contentType = "image/webp",
        )
    }

    // ------------------------------------------------------------------
    // Pure functions
    // ------------------------------------------------------------------

    /** Returns `(newWidth, newHeight)` after scaling so the long edge ≤ [maxEdge]; never upscales, each side at least 1. */
    fun fitWithin(
        width: Int,
        height: Int,
        maxEdge: Int = MAX_EDGE_PX,
    ): Pair<Int, Int> {
        // For 2000x1500 at 1600 the factor is 0.8, giving 1600x1200. Images already inside the
        // limit get factor 1.
        val factor = minOf(1.0, maxEdge.toDouble() / maxOf(width, height))
        val newW = maxOf(1, Math.round(width * factor).toInt())
        val newH = maxOf(1, Math.round(height * factor).toInt())
        return newW to newH
    }

    /** Power-of-2 BitmapFactory sample size that gets us within 2× of [maxEdge]. */
    fun sampleSize(
        width: Int,
        height: Int,
        maxEdge: Int = MAX_EDGE_PX,
    ): Int {
        var sample = 1
        // Doubles while a further halving still leaves the long edge at or above maxEdge. For
        // 4000x3000 at 1600, 4000/2=2000 continues and 4000/4=1000 stops, so the result is 2 and
        // the decode is 2000x1500.
        while (maxOf(width, height) / (sample * 2) >= maxEdge) {
            sample *= 2
        }
        return sample
    }
}

/*
 * Passes an image Uri to ImageCompressor.compress; a null resolver throws NullPointerException at
 * the non-null assertion.
 */
package com.symedex.app.ui

import android.content.ContentResolver
import android.net.Uri
import com.symedex.app.data.media.ImageCompressor

internal fun compressImage(resolver: ContentResolver?, uri: Uri): ImageCompressor.Compressed =
    ImageCompressor.compress(resolver!!, uri)

/*
 * Three composables handle one image attachment: picking a local image, and showing one kept in a
 * storage bucket. AttachmentPicker holds no Uri of its own; it shows whatever value the caller
 * passes back after onChange. SignedImage turns a bucket and path into a URL through
 * Repository.signedUrl, then Coil loads that URL. ViewAttachmentButton composes SignedImage inside
 * a dialog, so the signing request runs only while that dialog is open.
 */
package com.symedex.app.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appText
import com.symedex.app.ui.theme.appTextMuted

/**
 * Picks one image from the device (GetContent filtered to images) and hands its Uri to onChange;
 * the remove button hands back null.
 */
@Composable
fun AttachmentPicker(value: Uri?, onChange: (Uri?) -> Unit, label: String) {
    // The launcher is registered during composition. Its callback runs when the picker returns,
    // which can be long after the click that launched it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // Backing out of the picker returns null, which keeps the current choice.
        if (uri != null) onChange(uri)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the button all the width left after the preview and the remove button.
        // The button therefore shrinks when an image is attached instead of pushing them off the
        // row.
        OutlinedButton(
            onClick = { launcher.launch("image/*") },
            modifier = Modifier.weight(1f).heightIn(min = 44.dp),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, appBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = appText),
        ) {
            Icon(Icons.Outlined.AttachFile, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            // The caller's label shows only while nothing is attached. Once a Uri is set, the
            // button reads the shared attached text, and tapping it again replaces the image.
            Text(if (value == null) label else tr.common.fileAttached, fontSize = 13.sp)
        }
        if (value != null) {
            // The preview is cropped to a 44 dp square, matching the button's minimum height.
            AsyncImage(
                model = value,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                contentScale = ContentScale.Crop,
            )
            // This is the only way the picker reports null, because a cancelled pick never calls
            // onChange.
            IconButton(onClick = { onChange(null) }) {
                Icon(Icons.Outlined.Close, contentDescription = tr.common.removeAttachment, tint = appTextMuted)
            }
        }
    }
}

/** Image stored in a storage bucket, loaded through a signed URL. */
@Composable
fun SignedImage(
    bucket: String,
    path: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // A failed signing leaves the URL null, and the image stays empty.
    val url by produceState<String?>(null, bucket, path) {
        // produceState restarts this block whenever bucket or path changes. Until the first
        // signing returns, the model is null and nothing is drawn.
        value = runCatching { Repository.signedUrl(bucket, path) }.getOrNull()
    }
    AsyncImage(model = url, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}

/** Icon button that opens the stored attachment in a dialog. */
@Composable
fun ViewAttachmentButton(bucket: String, path: String) {
    var open by remember { mutableStateOf(false) }
    // sizeIn keeps a 48 dp touch target around the 20 dp icon.
    IconButton(onClick = { open = true }, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)) {
        Icon(Icons.Outlined.Image, contentDescription = tr.common.viewAttachment, tint = appTextMuted, modifier = Modifier.size(20.dp))
    }
    // SignedImage is composed only inside this branch. Its produceState starts when the dialog
    // opens and is dropped when it closes, so every opening asks for a fresh signed URL.
    if (open) {
        // Tapping outside the dialog and pressing OK both clear the same flag; there is no
        // separate confirm action.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(tr.common.viewAttachment) },
            text = {
                SignedImage(bucket, path, tr.common.viewAttachment, Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 420.dp))
            },
            confirmButton = { TextButton(onClick = { open = false }) { Text(tr.common.ok) } },
        )
    }
}

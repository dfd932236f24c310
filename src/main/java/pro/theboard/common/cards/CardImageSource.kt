package pro.theboard.common.cards

import android.content.Context
import android.content.Intent
import android.provider.MediaStore

import java.io.File

import pro.theboard.utils.GalleryMediaRetriever
import pro.theboard.utils.StorageUtil
import pro.theboard.utils.UrlUtils

/**
 * Where the image of a card's upload block comes from, for the cards tab and the card screen:
 * the picker of the device's images, or the camera writing into a new file of the app.
 */
internal object CardImageSource {
    /**
     * These codes reach the card fragment's onActivityResult together with its details code, 11,
     * so all three must differ.
     */
    const val GALLERY_REQUEST_CODE = 3
    const val CAMERA_REQUEST_CODE = 5

    /**
     * The picker returns openable content only, limited to images.
     */
    fun galleryIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
    }

    /**
     * The camera intent and the file it writes into; null when no app takes pictures or no file
     * could be made.
     */
    fun cameraIntent(context: Context): Pair<Intent, File>? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // This is checked before the file is made, so no unused file is left when no app takes
        // pictures.
        if (intent.resolveActivity(context.packageManager) == null) return null
        val file: File = StorageUtil.createImageFile() ?: return null
        // The camera writes into the location made from this file. The file is returned so the
        // result can be read from it later.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, GalleryMediaRetriever.retriveFileFromCacheDir(context, file))
        return Pair(intent, file)
    }

    /**
     * The local path of the picked image, or null when nothing usable came back.
     */
    fun pickedPath(requestCode: Int, data: Intent?, cameraFile: File?): String? = when (requestCode) {
        // An empty path counts as no pick.
        GALLERY_REQUEST_CODE -> data?.data?.let { UrlUtils.getFilePathFromProvider(it) }?.takeIf { it.isNotEmpty() }
        // An empty file means the camera took no picture.
        CAMERA_REQUEST_CODE -> cameraFile?.takeIf { it.length() > 0 }?.absolutePath
        else -> null
    }
}

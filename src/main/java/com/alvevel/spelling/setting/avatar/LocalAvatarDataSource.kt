/*
 * Reads the locally stored avatar file as a rounded bitmap, returning null when decoding yields
 * nothing, and deletes that file on request.
 */
package com.alvevel.spelling.setting.avatar

import android.graphics.Bitmap
import com.obvalia.image.ImageUtils
import java.io.File

class LocalAvatarDataSource(val avatarFile: File) {

    fun loadCompressedBitmap(): Bitmap? {
        val avatarBitmap = ImageUtils.decodeFile(avatarFile.path, 800)
        return if (avatarBitmap != null) ImageUtils.toRoundBitmap(avatarBitmap, true) else null
    }

    fun deleteAvatarFile() {
        avatarFile.delete()
    }
}

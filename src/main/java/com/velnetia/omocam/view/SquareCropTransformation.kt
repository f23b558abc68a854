package com.velnetia.omocam.view

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Crops the centre square of the bitmap (its shorter side), so the album thumbnail is square before
 * the corners are rounded.
 */
class SquareCropTransformation : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val size = minOf(toTransform.width, toTransform.height)
        return TransformationUtils.centerCrop(pool, toTransform, size, size)
    }

    override fun equals(other: Any?) = other is SquareCropTransformation

    override fun hashCode() = ID.hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Key.CHARSET))
    }

    private companion object {
        const val ID = "com.velnetia.omocam.view.SquareCropTransformation"
    }
}

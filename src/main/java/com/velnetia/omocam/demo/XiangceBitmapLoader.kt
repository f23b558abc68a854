/*
 * MainActivity extension that loads a bitmap into xiangceImg through Glide, applying
 * SquareCropTransformation and then 17-pixel RoundedCorners.
 */
package com.velnetia.omocam.demo

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.velnetia.omocam.view.SquareCropTransformation

fun MainActivity.loadXiangceBitmap(bitmap: Bitmap?) {
    Glide.with(this).load(bitmap).apply(RequestOptions().transform(
        SquareCropTransformation(),RoundedCorners(17))).into(xiangceImg)
}

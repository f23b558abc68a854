/*
 * MainActivity extension that loads a file into xiangceImg through Glide, with the same
 * SquareCropTransformation and 17-pixel RoundedCorners as loadXiangceBitmap.
 */
package com.velnetia.omocam.demo

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.velnetia.omocam.view.SquareCropTransformation
import java.io.File

fun MainActivity.loadXiangceFile(latestFile: File?) {
    Glide.with(this).load(latestFile).apply(RequestOptions().transform(
        SquareCropTransformation(),RoundedCorners(17))).into(xiangceImg)
}

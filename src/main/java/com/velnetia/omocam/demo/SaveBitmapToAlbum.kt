/*
 * Saves a bitmap by calling MainActivity.saveBitmapToSystemAlbum with true.
 */
package com.velnetia.omocam.demo

import android.graphics.Bitmap

suspend fun saveBitmapInBackground(activity: MainActivity, bitmap: Bitmap) {
    activity.saveBitmapToSystemAlbum(bitmap, true)
}

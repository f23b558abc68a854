/*
 * Places one overlay image for the chosen effect over a CameraView, so it shows in the preview and
 * in picture and video snapshots. Each call removes the overlay added before, decodes the chosen
 * sub-image, crops it to the aspect setting unless the effect type is "烟花", scales it down to fit
 * the camera, and stores a weak reference for the next call.
 */
package com.velnetia.omocam.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.overlay.OverlayLayout
import com.velnetia.omocam.entity.Effect
import java.lang.ref.WeakReference

object EffectView {

    /**
     * Tracks only the most recently added overlay, and the weak reference does not keep it alive
     * once the camera drops it.
     */
    private var effectViewRef: WeakReference<ImageView>? = null
    fun setEffectView(context: Context, effect: Effect, subeffect: Int, camera:CameraView, aspect:Int) {
        // 如果已经存在，移除它
        effectViewRef?.get()?.let {
            // Failures while removing are ignored, so a new overlay is added anyway.
            try{
                camera.removeView(it)
            }catch (_:Exception){
            }
        }
        // 创建一个新的ImageView
        val effectView = ImageView(context)
        // With -1 no bitmap is set, and an empty ImageView is still added.
        if (subeffect != -1) {
            var bitmap = BitmapFactory.decodeResource(context.resources, effect.subImages[subeffect])
            // Other effect types are cropped to the aspect setting and stretched to fill; "烟花"
            // keeps its full image.
            if(effect.type != "烟花") {
                bitmap = cropBitmap(bitmap,aspect)
                effectView.scaleType = ImageView.ScaleType.FIT_XY
                }
            bitmap = scaleBitmap(bitmap, camera.width, camera.height)
            effectView.setImageBitmap(bitmap)
        }
        // 设置ImageView的布局参数
        val layoutParams = OverlayLayout.LayoutParams(
            if(effect.type == "烟花") ViewGroup.LayoutParams.WRAP_CONTENT  else ViewGroup.LayoutParams.MATCH_PARENT,
            if(effect.type == "烟花") ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.drawOnPreview = true
        layoutParams.drawOnPictureSnapshot = true
        layoutParams.drawOnVideoSnapshot = true
        // "烟花" overlays keep their own size and are pinned at the top center rather than filling
        // the camera.
        if(effect.type == "烟花")layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // 将ImageView添加到CameraView中
        camera.addView(effectView, 0, layoutParams)

        // 存储ImageView的引用
        effectViewRef = WeakReference(effectView)
    }

    /**
     * Shrinks by the larger ratio so both sides fit and the shape is kept: for 2000×1000 into
     * 1000×1000 the ratios are 2 and 1, giving 1000×500. The source is recycled once it has been
     * replaced.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
       return if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
            val widthScale = bitmap.width.toFloat() / maxWidth
            val heightScale = bitmap.height.toFloat() / maxHeight
            val scale = maxOf(widthScale, heightScale)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width / scale).toInt(), (bitmap.height / scale).toInt(), true)
               .also { bitmap.recycle() }
        } else {
            bitmap
        }
    }

    /**
     * Keeps the middle three quarters along one axis: with aspect 2 and height 800, rows 100 to
     * 699 remain; aspect 1 does the same across the width, and any other value returns the bitmap
     * unchanged.
     */
    private fun cropBitmap(bitmap: Bitmap, aspect:Int): Bitmap {
        // 根据aspect值来决定是否需要裁剪
        return when (aspect) {
            2 -> {
                // 裁剪上下边1/8
                val cropTop = bitmap.height / 8
                val cropHeight = bitmap.height * 6 / 8
                Bitmap.createBitmap(bitmap, 0, cropTop, bitmap.width, cropHeight)
                    .also { bitmap.recycle() }
            }
            1 -> {
                // 裁剪左右边1/8
                val cropWidth = bitmap.width * 6 / 8
                val cropStart = bitmap.width / 8
                Bitmap.createBitmap(bitmap, cropStart, 0, cropWidth, bitmap.height)
                    .also { bitmap.recycle() }
            }
            else -> bitmap
        }
    }
}

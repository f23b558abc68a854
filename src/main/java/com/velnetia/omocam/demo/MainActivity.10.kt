package com.velnetia.omocam.demo

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.otaliastudios.cameraview.CameraView
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.entity.Update
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import java.io.OutputStream

class MainActivity : BaseActivity(), View.OnClickListener {

    companion object

    private lateinit var camera: CameraView

    private var cameraWidth = -1
    private var cameraHeight = -1

    private lateinit var fade_in: Animation
    private lateinit var fade_out_1000: Animation

    private lateinit var updateDialog: androidx.appcompat.app.AlertDialog
    private lateinit var updateView: View
    private lateinit var update_close: ImageView
    private lateinit var update_code: TextView
    private lateinit var update_btn: Button
    private lateinit var update_cancel: TextView
    private lateinit var update_new: TextView
    private lateinit var update_text: TextView

    private fun initUpdateView(update: Update?, isForce: Boolean) {
        updateView = LayoutInflater.from(this).inflate(R.layout.dialog_update, null)
        update_close = updateView.findViewById(R.id.update_close)
        update_code = updateView.findViewById(R.id.update_code)
        update_btn = updateView.findViewById(R.id.update_btn)
        update_cancel = updateView.findViewById(R.id.update_cancel)
        update_new = updateView.findViewById(R.id.update_new)
        update_text = updateView.findViewById(R.id.update_text)
        update_code.text = "v${update?.versionName}"
        update_new.text = "v${update?.versionName} 新增内容"
        // Turns literal backslash-n sequences in the text into real line breaks.
        val text = update?.versionContent?.replace("\\n", "\n")
        update_text.text = text.toString()
        // A forced update offers no close or cancel control, and the dialog cannot be dismissed by
        // back or an outside touch.
        if (isForce) {
            update_close.visibility = View.GONE
            update_cancel.visibility = View.GONE
        } else {
            update_close.setOnClickListener {
                // updateDialog is assigned further down; these listeners only read it when
                // clicked.
                updateDialog.dismiss()
            }
            update_cancel.setOnClickListener {
                if (update != null) {
                    // Records this version so it can be skipped. The close icon dismisses without
                    // recording it.
                    SPUtil.skipVersionCode = update.versionCode
                }
                updateDialog.dismiss()
            }
        }
        update_btn.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update?.downloadUrl)))
        }
        updateDialog = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setView(updateView)
                .setCancelable(!isForce)
                .create()
        updateDialog.setCanceledOnTouchOutside(!isForce)
        updateDialog.show()
        // The window is sized after show(). On a 1080 × 2400 screen this gives a height of 1200
        // and a width of 1080/1.35 = 800.
        val window = updateDialog.window
        if(window != null) {
            val params = window.attributes
            params.height = (resources.displayMetrics.heightPixels / 2).toInt()
            params.width = (resources.displayMetrics.widthPixels / 1.35).toInt()
            window.attributes = params
        }
    }

    private fun updateFilter(t: Filter?) {
    }

    /**
     * @param text1 表面提示文字1
     * @param text2 表面提示文字2
     * @param text3 表面提示文字3
     * @param icon  表面提示ICON
     */
    private fun showFadeText(text1: String, text2: String, text3: String, icon: Int) {
        // Only one of fade_text1 and fade_ll is animated at a time. This stops the other one's
        // running animation before switching.
        if (fade_text1.animation != null && text1.isEmpty()) {
            fade_text1.clearAnimation()
            fade_text1.visibility = View.GONE
        }
        if (fade_ll.animation != null && text1.isNotEmpty()) {
            fade_ll.clearAnimation()
            fade_ll.visibility = View.GONE
        }
        fade_text1.text = text1
        fade_text2.text = text2
        fade_text3.text = text3
        if (icon != 0) {
            fade_icon.background = AppCompatResources.getDrawable(this, icon)
        } else {
            fade_icon.background = null
        }
        if (text1.isNotEmpty()) {
            // fade_in and fade_out_1000 are shared, so their listeners are replaced on every call.
            // Fading in chains to fading out, and the end of the fade-out hides the view.
            fade_in.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    fade_text1.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    fade_text1.startAnimation(fade_out_1000)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            fade_out_1000.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    fade_text1.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })


            fade_text1.startAnimation(fade_in)
        } else {
            fade_in.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    fade_ll.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    fade_ll.startAnimation(fade_out_1000)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            fade_out_1000.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    fade_ll.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            fade_ll.startAnimation(fade_in)
        }
        if (text1.isNotEmpty())
            fade_text1.visibility = View.VISIBLE
    }

    private fun ImageView.enable() {
        isEnabled = true
        drawable.alpha = 255
    }

    private fun ImageView.disable() {
        isEnabled = false
        // 128 out of 255 draws the icon at about half opacity while it is disabled.
        drawable.alpha = 128
    }

    fun saveBitmapToSystemAlbum(bitmap: Bitmap, recycle: Boolean) {
        var fos: OutputStream? = null
        var imageUri: Uri? = null
        val contentValues = ContentValues()
        try {
            // If insert returns null, nothing is written and no error is logged.
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (imageUri != null) {
                fos = contentResolver.openOutputStream(imageUri, "rw")
            }
            if (fos != null) {
                // use closes the stream even if compress throws.
                fos.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }
            }
        } catch (e: Exception) {
            Logger.e("MainActivity", "Failed to save image file: ${e.message}", e)
        } finally {
            // Done in finally, so the bitmap is recycled even when saving fails.
            if (recycle) {
                bitmap.recycle()
            }
        }
    }

    fun getFrameAtTime(filePath: String, timeMillis: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(filePath)
            // Converts milliseconds to microseconds, so 1500 ms becomes 1,500,000 µs.
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may not be the exact time
            // asked for.
            return retriever.getFrameAtTime((timeMillis * 1000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            Logger.e("MainActivity", "Failed to get frame at time: ${e.message}", e)
        } finally {
            // Released on every path, including when setDataSource throws.
            retriever.release()
        }
        return null
    }

    /**
     * Keeps the central part, with scale as the fraction of each side kept. A 1000×500 bitmap with
     * scale 0.8 gives an 800×400 crop starting at (100, 50). A scale above 1 makes the offsets
     * negative, and createBitmap rejects them.
     */
    fun centerCropBitmap(bitmap: Bitmap, scale: Float): Bitmap {
        val marginLeft = ((bitmap.width - bitmap.width * scale) / 2).toInt()
        val marginTop = ((bitmap.height - bitmap.height * scale) / 2).toInt()
        val right = (marginLeft + bitmap.width * scale).toInt()
        val bottom = (marginTop + bitmap.height * scale).toInt()
        val outBitmap = Bitmap.createBitmap(
            bitmap,
            marginLeft,
            marginTop,
            right - marginLeft,
            bottom - marginTop
        )
        // The input bitmap is recycled here, so callers must not use it after this call.
        bitmap.recycle()
        return outBitmap
    }

    private fun resizeCamera() {
        val params = camera.layoutParams as ViewGroup.MarginLayoutParams
        val paramsFocus = focusBox.layoutParams as ViewGroup.MarginLayoutParams
        // Cycles through the three framings on each call: 0 (4:3) → 1 (16:9) → 2 (1:1) → 0. The
        // focus box gets the same margins as the preview so the two stay aligned.
        when (qiehuafuType) {
            0 -> {
                qiehuafuType = 1
                qiehuafu.setImageResource(R.drawable.qiehuafu_169)
                //切换16:9
                val margin = (cameraWidth - cameraHeight * 9 / 16) / 2
                params.topMargin = 0
                params.bottomMargin = 0
                params.leftMargin = margin
                params.rightMargin = margin
                paramsFocus.topMargin = 0
                paramsFocus.bottomMargin = 0
                paramsFocus.leftMargin = margin
                paramsFocus.rightMargin = margin
            }
            1 -> {
                qiehuafuType = 2
                qiehuafu.setImageResource(R.drawable.qiehuafu_11)
                //切换1:1
                val margin = (cameraHeight - cameraWidth) / 2
                params.topMargin = margin
                params.bottomMargin = margin
                params.leftMargin = 0
                params.rightMargin = 0
                paramsFocus.topMargin = margin
                paramsFocus.bottomMargin = margin
                paramsFocus.leftMargin = 0
                paramsFocus.rightMargin = 0
            }
            else -> {
                qiehuafuType = 0
                qiehuafu.setImageResource(R.drawable.qiehuafu_43)
                //切换4:3
                params.topMargin = 0
                params.bottomMargin = 0
                params.leftMargin = 0
                params.rightMargin = 0
                paramsFocus.topMargin = 0
                paramsFocus.bottomMargin = 0
                paramsFocus.leftMargin = 0
                paramsFocus.rightMargin = 0
            }
        }
        camera.layoutParams = params
        focusBox.layoutParams = paramsFocus
    }

}

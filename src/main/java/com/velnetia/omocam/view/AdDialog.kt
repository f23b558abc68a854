/*
 * Shows a fixed-size dialog with a pager of ad images that moves to the next page every two
 * seconds until the dialog is dismissed. The page adapter gets the image and link lists as given,
 * and the dismiss listener stops the timer through the shared main-thread handler.
 */
package com.velnetia.omocam.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.velnetia.omocam.R
import io.github.tellerel.Utils

object AdDialog {
    /**
     * One handler is shared by every dialog shown, and it posts on the main thread, where the
     * pager must be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    fun show(context: Context,imgList:List<String>,urlList:List<String>) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ad, null)
        val bntOk:View = dialogView.findViewById(R.id.dialog_ad_btn)
        val viewPager = dialogView.findViewById<AdViewPager>(R.id.dialog_ad_content)
        // 创建适配器
        val adapter = AdPagerAdapter(context, imgList,urlList)
        // 设置缓存的页面数量
        viewPager.offscreenPageLimit = 0


        // 设置适配器
        viewPager.adapter = adapter


        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.CustomAlertDialogTheme)
        alertDialogBuilder.setView(dialogView)

        val alertDialog:AlertDialog = alertDialogBuilder.create()

        bntOk.setOnClickListener {
            alertDialog.dismiss()
        }
        // Clearing with null removes every pending callback on the shared handler, which ends the
        // auto-advance loop.
        alertDialog.setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
        }

        // 显示对话框
        alertDialog.show()

        // The size is set only after show(), once the window has been created, at 277×365 dp.
        alertDialog.window?.setLayout(Utils.dp2px(277f), Utils.dp2px(365f))

        // 在显示对话框之后设置 window flag
        alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val runnable = object : Runnable {
            override fun run() {
                val currentItem = viewPager.currentItem
                // Wraps to the first page after the last: with 3 images and item 2 showing, (2 +
                // 1) % 3 = 0.
                val nextItem = (currentItem + 1) % imgList.size
                viewPager.setCurrentItem(nextItem, true)
                // The runnable posts itself again, so paging repeats every 2 s until the dismiss
                // listener clears the handler.
                handler.postDelayed(this, 2000)
            }
        }

        handler.postDelayed(runnable, 2000) // 每2秒切换一次
    }
}

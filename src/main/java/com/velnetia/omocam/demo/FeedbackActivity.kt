/*
 * Shows a feedback screen that loads a QR-code image into an ImageView. A coroutine tied to the
 * activity lifecycle fetches a link from ApiService. The code picks the vip or the other URL using
 * SPUtil.isVip. If the response fails, a short toast is shown.
 */
package com.velnetia.omocam.demo

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.velnetia.omocam.R
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.utils.SPUtil

import kotlinx.coroutines.launch

class FeedbackActivity : BaseActivity() {
    /**
     * Lazy lookup runs on first use. That use must come after setContentView, or findViewById
     * finds no view.
     */
    private val close: ImageView by lazy {
        findViewById(R.id.feedback_back)
    }
    private val qrcode: ImageView by lazy {
        findViewById(R.id.qrcode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        close.setOnClickListener {
            finish()
        }
        initData()
    }

    private fun initData() {
        // Runs in lifecycleScope, so the request is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val apiService = ApiService.createService(this@FeedbackActivity)
            /**
             *  获取二维码
             */
            val response = apiService.getLink()
            if (response.isSuccessful) {
                val url = response.body()?.result?.url
                println(url)
                // If body, result or url is null, Glide gets a null model and shows no QR image.
                Glide.with(this@FeedbackActivity).load(if (SPUtil.isVip) url?.vip else url?.other).into(qrcode)
            } else {
                // Shown only for a non-2xx HTTP response.
                Toast.makeText(this@FeedbackActivity, "二维码获取失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Shows the about screen. The version line joins the app name and SPUtil.localVersionName, so an
 * app named X at version 1.2 reads "X v1.2". The back image closes the activity.
 */
package com.velnetia.omocam.demo

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.SPUtil

class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        findViewById<TextView>(R.id.about_version).text = "${getString(R.string.app_name)} v${SPUtil.localVersionName}"
        findViewById<ImageView>(R.id.about_back).setOnClickListener { finish() }
    }
}

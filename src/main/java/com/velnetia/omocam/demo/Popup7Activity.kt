/*
 * Popup screen whose close button finishes it and whose first button opens LongSampleActivity. Its
 * other two buttons each start a coroutine that calls PayUtils.pay with this activity and a fixed
 * pair of string arguments.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.PayUtils
import kotlinx.coroutines.launch

class Popup7Activity : BaseActivity() {
    private val close: ImageView by lazy { findViewById(R.id.popup_7_close) }
    private val btn1: ImageView by lazy { findViewById(R.id.popup_7_btn_1) }
    private val btn2: ImageView by lazy { findViewById(R.id.popup_7_btn_2) }
    private val btn3: ImageView by lazy { findViewById(R.id.popup_7_btn_3) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popup_7)
        close.setOnClickListener { finish() }
        btn1.setOnClickListener {
            startActivity(Intent(this, LongSampleActivity::class.java))
        }
        btn2.setOnClickListener {
            // The call runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // before it completes.
            lifecycleScope.launch {
                PayUtils.pay(this@Popup7Activity, "year3", "3500")
            }
        }
        btn3.setOnClickListener {
            lifecycleScope.launch {
                PayUtils.pay(this@Popup7Activity, "permanent3", "6800")
            }
        }
    }
}

/*
 * Shows a popup whose close image finishes the activity and whose button image starts PayUtils.pay
 * with the fixed arguments "permanent2" and "4800".
 */
package com.velnetia.omocam.demo

import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.PayUtils
import kotlinx.coroutines.launch

class Popup10Activity : BaseActivity() {

    /**
     * Looked up lazily, so the first access must come after setContentView.
     */
    private val close by lazy {
        findViewById<ImageView>(R.id.popup_10_close)
    }

    private val btn by lazy {
        findViewById<ImageView>(R.id.popup_10_btn)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popup_10)
        close.setOnClickListener {
            finish()
        }
        btn.setOnClickListener {
            // Launched in lifecycleScope, so the coroutine is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch {
                PayUtils.pay(
                    this@Popup10Activity,
                    "permanent2", "4800"
                )
            }
        }
    }
}

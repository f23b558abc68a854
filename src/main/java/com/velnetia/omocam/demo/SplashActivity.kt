/*
 * Splash screen that, until consent is recorded, shows a privacy bottom sheet that cannot be
 * dismissed; otherwise it opens MainActivity after a short delay. The consent flag lives in
 * SPUtil. onCreate initialises SPUtil before reading the flag, and the agree button sets the flag
 * so later launches skip the sheet. Cancel closes the screen without recording consent. Two links
 * in the sheet's text open WebViewActivity with "url" and "name" extras.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.Utils

/**
 * 闪屏页
 */
class SplashActivity : BaseActivity() {
    companion object {
        /**
         * Delay in milliseconds shared by both routes to MainActivity, converted to Long for
         * postDelayed.
         */
        private const val SPLASH_DURATION = 500
    }

    /**
     * Assigned only in createBottomSheetDialog, so it is uninitialised when consent was already
     * given.
     */
    private lateinit var dialog: BottomSheetDialog
    private lateinit var cancel: ImageView
    private lateinit var agree: ImageView
    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
        SPUtil.init(this)

        if (!SPUtil.hasAgreementPrivacy) {
            // Must run before show, because it is what assigns dialog.
            createBottomSheetDialog()
            dialog.show()
        } else {
            // Posting to the main looper makes the navigation run on the UI thread, and finish
            // removes the splash from the back stack.
            android.os.Handler(Looper.getMainLooper()).postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, SPLASH_DURATION.toLong())
        }
    }

    private fun createBottomSheetDialog() {
        dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        dialog.setCanceledOnTouchOutside(false)
        // Returning true for the back key consumes it, so back cannot close the sheet, while other
        // keys return false and pass through.
        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
        // Together with setCanceledOnTouchOutside(false), this leaves the two buttons as the only
        // way out of the sheet.
        dialog.behavior.isHideable = false
        dialog.behavior.isDraggable = false
        dialog.behavior.maxHeight = Utils.dp2px(400f)


        dialog.setOnShowListener {
            // A dim amount of 0 leaves the splash behind the sheet undarkened.
            dialog.window?.setDimAmount(0f)
        }

        val bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_privacy, null)
        dialog.setContentView(bottomSheetView)
        cancel = bottomSheetView.findViewById(R.id.privacy_cancel)
        cancel.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        agree = bottomSheetView.findViewById(R.id.privacy_agree)
        agree.setOnClickListener {
            // The flag is written before the delayed navigation, so consent is recorded even if
            // the activity is closed during the delay.
            SPUtil.hasAgreementPrivacy = true
            dialog.dismiss()
            Handler(Looper.getMainLooper()).postDelayed({
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, SPLASH_DURATION.toLong())

        }
        textView = bottomSheetView.findViewById(R.id.privacy_agreement_text2)
        val mText =
            "     您可阅读《服务协议》和《隐私协议》了解详细信息。如果您同意，请点击下面按钮开始接受我们的服务。"
        val spannableString = SpannableString(mText)
        val userClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity, WebViewActivity::class.java)
                intent.putExtra(
                    "url",
                    "https://app.example/agreement"
                )
                intent.putExtra("name", "用户协议")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#D39C4A")
                ds.isUnderlineText = false
            }
        }
        val privacyClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity, WebViewActivity::class.java)
                intent.putExtra(
                    "url",
                    "https://app.example/privacy"
                )
                intent.putExtra("name", "隐私协议")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#D39C4A")
                ds.isUnderlineText = false
            }
        }
        // The offsets come from searching the text, so each title must stay in mText. Here the
        // five spaces and 您可阅读 put 《服务协议》 at 9..15 (six characters), and 《隐私协议》 follows 和 at
        // 16..22.
        val userStartIndex = mText.indexOf("《服务协议》")
        val userEndIndex = userStartIndex + "《服务协议》".length
        val privacyStartIndex = mText.indexOf("《隐私协议》")
        val privacyEndIndex = privacyStartIndex + "《隐私协议》".length
        spannableString.setSpan(
            userClickableSpan,
            userStartIndex,
            userEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            privacyClickableSpan,
            privacyStartIndex,
            privacyEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        textView.text = spannableString

        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan
        // onClick handlers.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}

/*
 * Shows a phone-number login dialog that requests a verification code, logs in, saves the phone
 * and token through SPUtil, then fetches user info. The show method wires the click listeners. The
 * code button sends a request on the IO dispatcher and starts a countdown. The login button posts
 * the phone and code, then hands the results back to the caller on the main thread. The cooldown
 * state lives in the singleton, so a cooldown started in one dialog carries into the next show
 * call.
 */
package com.velnetia.omocam.view

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.velnetia.omocam.R
import com.velnetia.omocam.demo.WebViewActivity
import com.velnetia.omocam.entity.Member
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.net.BaseResult
import com.velnetia.omocam.utils.SPUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import retrofit2.Response

object LoginDialog {

    /**
     * The single running countdown shared by every dialog; it is cancelled and replaced on each
     * restart.
     */
    private var timer: CountDownTimer? = null
    /**
     * Seconds left in the cooldown, where 0 means a new code may be requested; it survives
     * dismissal because it lives in the object.
     */
    private var remainTime = 0

    /**
     * onLogin runs on the main thread after a successful login; onUserInfo gets the raw user-info
     * response on the main thread, whatever its status.
     */
    fun show(context: Context, onLogin: () -> Unit, onUserInfo: (Response<BaseResult<Member>>) -> Unit) {
        val loginLayout = LayoutInflater.from(context).inflate(R.layout.dialog_login, null)

        val loginClose = loginLayout.findViewById<ImageView>(R.id.login_close) // 关闭按钮
        val loginPhone = loginLayout.findViewById<EditText>(R.id.login_phone) // 手机号输入框
        val loginCode = loginLayout.findViewById<EditText>(R.id.login_code) // 验证码输入框
        val loginBtn = loginLayout.findViewById<Button>(R.id.login_btn) // 登录按钮
        val loginPrivacy = loginLayout.findViewById<TextView>(R.id.login_privacy) // 隐私政策按钮
        val loginProtocol = loginLayout.findViewById<TextView>(R.id.login_protocol) // 用户协议按钮
        val loginGetCode = loginLayout.findViewById<Button>(R.id.login_getcode) // 获取验证码
        val loginCheckBox = loginLayout.findViewById<CheckBox>(R.id.login_check) // 协议
        val loginCheckLayout = loginLayout.findViewById<FrameLayout>(R.id.login_check_layout) // 协议布局

        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialogTheme).setView(loginLayout)
        val dialog = builder.create()

        loginClose.setOnClickListener {
            dialog.dismiss()
        }
        loginPrivacy.setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", "https://app.example/privacy")
            intent.putExtra("name", "隐私政策")
            context.startActivity(intent)
        }
        loginProtocol.setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", "https://app.example/agreement")
            intent.putExtra("name", "用户协议")
            context.startActivity(intent)
        }
        loginCheckLayout.setOnClickListener {
            loginCheckBox.isChecked = !loginCheckBox.isChecked
        }
        loginGetCode.setOnClickListener {
            // Only the length is checked here, so any 11 characters pass.
            if (loginPhone.text.length != 11) {
                Toast.makeText(context, "手机号格式错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // While a cooldown is running, taps are ignored without any message.
            if (remainTime == 0) {
                Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
                // The toast appears before the request finishes, and the timer below starts at
                // once without waiting for the response.
                CoroutineScope(Dispatchers.IO).launch {

                    val api = ApiService.createService(null)
                    val code = api.getCode(
                        FormBody.Builder()
                            .add("phone", loginPhone.text.toString())
                            .build()
                    )
                    if (code.isSuccessful) {
                        // Any body code other than "00000", including a missing body, shows the
                        // server message instead.
                        if (code.body()?.code != "00000") {
                            toast(context, code.body()?.message)
                        }
                    } else {
                        toast(context, "网络连接失败")
                    }
                }
                startCountDownTimer(loginGetCode)
            }
        }
        loginBtn.setOnClickListener {
            // The empty-code check runs first, so its message wins when the agreement is also
            // unchecked.
            if (loginCode.text.isEmpty()) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!loginCheckBox.isChecked) {
                Toast.makeText(context, "请同意隐私政策和用户协议", Toast.LENGTH_SHORT).show()
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    val api = ApiService.createService(null)
                    val loginRes = api.login(
                        FormBody.Builder().add("phone", loginPhone.text.toString())
                            .add("code", loginCode.text.toString()).build()
                    )
                    // Both HTTP failure and server rejection end the coroutine before anything is
                    // stored.
                    if (!loginRes.isSuccessful) {
                        toast(context, "网络连接失败")
                        return@launch
                    }
                    if (loginRes.body()?.code != "00000") {
                        toast(context, loginRes.body()?.message)
                        return@launch
                    }
                    toast(context, "登录成功")
                    SPUtil.phone = loginPhone.text.toString()
                    // Posted to the main thread without waiting; this coroutine carries on and
                    // stores the token.
                    CoroutineScope(Dispatchers.Main).launch {
                        onLogin()
                    }

                    // If the body has no result, the previously stored token stays in SPUtil.
                    val token = loginRes.body()?.result
                    token?.let {
                        SPUtil.token = it.token
                    }
                    dialog.dismiss()
                    CoroutineScope(Dispatchers.IO).launch {
                        // The token is read back from SPUtil, so token abc gives the header
                        // "Bearer abc".
                        api.getUserInfo("Bearer " + SPUtil.token).also {
                            CoroutineScope(Dispatchers.Main).launch {
                                onUserInfo(it)
                            }
                        }
                    }

                }
            }
        }
        dialog.show()

        // Restores the label when the dialog reopens mid-cooldown, e.g. remainTime 23 shows "23
        // 秒后重试".
        loginGetCode.text = if (remainTime == 0) "获取验证码" else remainTime.toString() + " 秒后重试"

        // Resumes from remainTime and binds the new timer to this dialog's button.
        if (remainTime > 0) {
            startCountDownTimer(loginGetCode)
        }

        // Sized after show, once the window exists: half the screen height, and the width divided
        // by 1.35, so 1080x1920 gives 800x960.
        dialog.window?.let { window ->
            val params = window.attributes
            params.height = context.resources.displayMetrics.heightPixels / 2
            params.width = (context.resources.displayMetrics.widthPixels / 1.35).toInt()
            window.attributes = params
        }

    }

    private fun startCountDownTimer(loginGetCode: Button) {
        // Cancelling first leaves only one timer writing remainTime.
        timer?.cancel()
        // The duration is 60 s from rest, otherwise the remaining seconds, e.g. 23 gives 23000 ms,
        // ticking once per second.
        timer = object : CountDownTimer((if (remainTime == 0) 60 else remainTime) * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the value, so 59500 ms left gives 59.
                remainTime = (millisUntilFinished / 1000).toInt()
                loginGetCode.text = remainTime.toString() + " 秒后重试"
            }

            override fun onFinish() {
                // Resetting to 0 reopens the request path in the code button's listener.
                remainTime = 0
                loginGetCode.text = "获取验证码"
            }

        }.start()
    }

    /**
     * Suspends until the toast is shown on the main thread, because callers run on IO.
     */
    private suspend fun toast(context: Context, msg: String?) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

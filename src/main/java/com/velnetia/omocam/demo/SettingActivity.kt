/*
 * Builds the settings screen: it binds rows and switches to stored preferences in SPUtil and
 * routes every tap through one onClick dispatcher. Login and VIP state live in LoginViewModel,
 * which writes SPUtil first and then publishes LiveData that the activity observes to redraw the
 * login title, the deactivate button and the pro badge. Login, logout, deactivation and code
 * redemption all finish by pushing new flags through that view model. Views are resolved lazily,
 * so setContentView in onCreate must run before any of them is touched.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Member
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.net.BaseResult
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.CustomLayout
import com.velnetia.omocam.view.LoginDialog
import com.velnetia.omocam.view.timestamp.Timestamp

import kotlinx.coroutines.launch

import okhttp3.FormBody

import retrofit2.Response

/**
 * Acts as the single View.OnClickListener for all its rows, so each listener registration below
 * relies on the view ids matched in onClick.
 */
@Suppress("DEPRECATION")
class SettingActivity : BaseActivity(), View.OnClickListener {
    /**
     * Each view is looked up on first access only and then cached, so none of these may be read
     * before setContentView has run in onCreate.
     */
    private val close: ImageView by lazy { findViewById(R.id.setting_close) }
    private val chakanxiangqing: TextView by lazy { findViewById(R.id.setting_chakanxiangqing) }
    private val pro: ImageView by lazy { findViewById(R.id.setting_isPro) }
    private val redeemEntry: FrameLayout by lazy { findViewById(R.id.setting_redeem_entry) }
    private val setting_omo: TextView by lazy { findViewById(R.id.setting_omo) }
    private val login: CustomLayout by lazy { findViewById(R.id.login) }

    /**
     * Consecutive taps on the redeem entry; reset to 1 when a tap comes too late and to 0 once the
     * hidden flow fires.
     */
    private var multiClickCount = 0
    /**
     * Seconds value stored from the tap handler, not milliseconds.
     */
    private var lastClickTime: Long = 0
    /**
     * Compared against the difference of two second-based timestamps in the redeem branch.
     */
    private val clickThreshold = 1000

    private val timestampStyle: CustomLayout by lazy { findViewById(R.id.timestamp_style) }
    private val update: CustomLayout by lazy { findViewById(R.id.update) }
    private val privacy: CustomLayout by lazy { findViewById(R.id.privacy) }
    private val protocol: CustomLayout by lazy { findViewById(R.id.protocol) }
    private val about: CustomLayout by lazy { findViewById(R.id.about) }
    private val feedback: CustomLayout by lazy { findViewById(R.id.feedback) }
    private val deactivate: Button by lazy { findViewById(R.id.setting_deactivate) }
    private val switchSaveAlbumIv: ImageView by lazy { findViewById(R.id.setting_switch_save_album_iv) }
    private val switchTimestampIv: ImageView by lazy { findViewById(R.id.setting_switch_timestamp_iv) }
    private val bottomLogo: LinearLayout by lazy { findViewById(R.id.setting_bottom_logo) }

    /**
     * Holds login and VIP flags as LiveData seeded from SPUtil; both update methods write the
     * preference before setting value, so observers that read SPUtil see the new state, and
     * setting value requires the main thread.
     */
    class LoginViewModel : ViewModel() {
        /**
         * Read once when the view model is created, so an instance kept across a configuration
         * change does not re-read SPUtil.
         */
        val isLogin = MutableLiveData<Boolean>(SPUtil.isLogin)
        val isVip = MutableLiveData<Boolean>(SPUtil.isVip)

        fun updateLoginStatus(isLogin: Boolean) {
            SPUtil.isLogin = isLogin
            this.isLogin.value = isLogin
            // On logout the flag is stored false first, then SPUtil.logout runs.
            if (!isLogin) {
                SPUtil.logout()

            }
        }

        fun updateVipStatus(isVip: Boolean) {
            SPUtil.isVip = isVip
            this.isVip.value = isVip
        }
    }

    /**
     * Assigned in onCreate before the observers are attached; any earlier access throws.
     */
    private lateinit var loginViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Scoped to this activity, so the same instance and its LiveData survive a rotation.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        // LiveData delivers its current value once the activity is started and every later change,
        // so both the initial state and later login or logout redraw the row.
        loginViewModel.isLogin.observe(this) { isLogin ->
            // Update UI based on isLogin
            updateLoginView(isLogin)
        }

        loginViewModel.isVip.observe(this) { isVip ->
            // Update UI based on isVip
            updateVipView(isVip)
        }
        // initView also applies the stored flags directly, so the screen is correct even before
        // the observers first fire.
        initView()
    }

    /**
     * The login row's title switches between the two labels, and the deactivate button is shown
     * and given its listener only while logged in.
     */
    private fun updateLoginView(isLogin: Boolean) {
        if (isLogin) {
            login.setTitle("退出登录")
        } else {
            login.setTitle("立即登录")
        }
        if (isLogin) {
            deactivate.visibility = View.VISIBLE
            deactivate.setOnClickListener(this)
        } else {
            deactivate.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE keeps the details link's space in the layout, so the badge does not shift when VIP
     * status changes.
     */
    private fun updateVipView(isVip: Boolean) {
        if (isVip) {
            chakanxiangqing.visibility=View.INVISIBLE
            pro.background = AppCompatResources.getDrawable(this, R.drawable.pro_open)
        } else {
            chakanxiangqing.visibility=View.VISIBLE
            chakanxiangqing.setOnClickListener(this)
            pro.background = AppCompatResources.getDrawable(this, R.drawable.pro_close)
        }
    }

    private fun initView() {
        close.setOnClickListener(this)
        setTextViewGradient(setting_omo)
        redeemEntry.setOnClickListener(this)
        login.setOnClickListener(this)
        timestampStyle.setTitle("时间戳格式")
        timestampStyle.setOnClickListener(this)
        // The timestamp style row exists only while timestamps are enabled; the timestamp switch
        // keeps it in sync.
        timestampStyle.visibility = if (SPUtil.addTimestamp) View.VISIBLE else View.GONE
        update.setTitle("版本更新")
        update.setOther(SPUtil.localVersionName)
        // Plain String.compareTo on the two stored version names decides whether the red dot
        // appears; the same test gates the update tap.
        if (SPUtil.remoteVersionName.compareTo(SPUtil.localVersionName) > 0) {
            update.showRedDot()
        }
        update.setOnClickListener(this)
        privacy.setTitle("隐私政策")
        privacy.setOnClickListener(this)
        protocol.setTitle("用户协议")
        protocol.setOnClickListener(this)
        about.setTitle("关于我们")
        about.setOnClickListener(this)
        feedback.setTitle("反馈")
        feedback.setOnClickListener(this)
        // Switch images mirror the stored booleans at open time; taps flip the preference and
        // repaint.
        switchSaveAlbumIv.setBackgroundResource(if (SPUtil.saveToSystemAlbum) R.drawable.switch_on else R.drawable.switch_off)
        switchSaveAlbumIv.setOnClickListener(this)
        switchTimestampIv.setBackgroundResource(if (SPUtil.addTimestamp) R.drawable.switch_on else R.drawable.switch_off)
        switchTimestampIv.setOnClickListener(this)

        updateLoginView(SPUtil.isLogin)
        updateVipView(SPUtil.isVip)
        // Returning true consumes the long press, so no click is dispatched after DebugActivity
        // starts.
        bottomLogo.setOnLongClickListener {
            startActivity(Intent(this,DebugActivity::class.java))
            true
        }
    }

    /**
     * A null view gives a null id, which matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.setting_close -> finish()
            R.id.setting_chakanxiangqing -> startActivity(Intent(this, PayActivity::class.java))
            // Two ids share each branch; both open WebViewActivity with the page address and a
            // title passed as the url and name extras.
            R.id.login_protocol,R.id.protocol -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", "https://camera-app.example/agreement")
                intent.putExtra("name", "用户协议")
                startActivity(intent)
            }
            R.id.login_privacy,R.id.privacy -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", "https://camera-app.example/privacy")
                intent.putExtra("name", "隐私政策")
                startActivity(intent)
            }
            R.id.feedback -> {
                startActivity(Intent(this, FeedbackActivity::class.java))
            }
            R.id.about -> {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
            // Chooses between logout and login from SPUtil.isLogin, not from the LiveData value.
            R.id.login -> {
                if (SPUtil.isLogin) {
                    //退出登录
                    AlertDialog.Builder(this)
                        .setMessage("是否退出登录？")
                        .setPositiveButton("确定") { _, _ ->
                            loginViewModel.updateLoginStatus(false)
                            loginViewModel.updateVipStatus(false)
                            SPUtil.token = ""
                        }
                        .setNegativeButton("取消") { _, _ ->
                        }
                        .show()
                } else {
                    //登录
                    LoginDialog.show(this,  {
                        loginViewModel.updateLoginStatus(true)
                    }, { response: Response<BaseResult<Member>> ->
                        if (response.isSuccessful) {
                            // 请求成功，处理响应数据
                            val result = response.body()
                            // A missing body or result gives 0, which is never stored and always
                            // yields non-VIP because the current time is above 0.
                            val memberExpire = result?.result?.memberExpire ?: 0L
                            if (memberExpire > 0) {
                                SPUtil.vipExpireTime = memberExpire
                            }
                            // Expiry is compared in seconds with a strict less-than: now 1000 and
                            // expiry 1500 gives VIP, while expiry 1000 does not.
                            val currentTime = System.currentTimeMillis() / 1000 // 获取当前时间戳，以秒为单位
                            if (currentTime < memberExpire) {
                                // SPUtil.isVip is set here and again inside updateVipStatus, which
                                // also notifies the observer.
                                SPUtil.isVip = true
                                loginViewModel.updateVipStatus(true)
                            } else {
                                SPUtil.isVip = false;
                                loginViewModel.updateVipStatus(false)
                            }
                        }
                    })
                }
            }
            R.id.update -> {
                // A newer remote version name opens the download page in an external app via
                // ACTION_VIEW; otherwise a short toast is shown.
                if (SPUtil.remoteVersionName.compareTo(SPUtil.localVersionName) > 0) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.pgyer.com/YOUR_APP_KEY")
                        )
                    )
                } else {
                    Toast.makeText(this, "您已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.timestamp_style -> {
                Timestamp.showDialog(this, false)
            }
            R.id.setting_switch_save_album_iv -> {
                // Flip the stored preference first, then repaint the switch from the stored value.
                SPUtil.saveToSystemAlbum = !SPUtil.saveToSystemAlbum
                switchSaveAlbumIv.setBackgroundResource(if (SPUtil.saveToSystemAlbum) R.drawable.switch_on else R.drawable.switch_off)
            }
            R.id.setting_switch_timestamp_iv -> {
                SPUtil.addTimestamp = !SPUtil.addTimestamp
                switchTimestampIv.setBackgroundResource(if (SPUtil.addTimestamp) R.drawable.switch_on else R.drawable.switch_off)
                // Hides or shows the style row together with the switch, matching the rule applied
                // in initView.
                timestampStyle.visibility = if (SPUtil.addTimestamp) View.VISIBLE else View.GONE
            }
            // Confirming runs the same local steps as logout; this branch makes no network call.
            R.id.setting_deactivate -> {
                //点击事件处理逻辑
                AlertDialog.Builder(this)
                    .setMessage("是否注销账号？")
                    .setPositiveButton("确定") { _, _ ->
                        loginViewModel.updateLoginStatus(false)
                        loginViewModel.updateVipStatus(false)
                        SPUtil.token = ""
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }
                    .show()

            }
            R.id.setting_redeem_entry -> {
                // Seconds since the epoch, matching the unit stored in lastClickTime.
                val currentTime = System.currentTimeMillis() / 1000 // 将毫秒转换为秒
                //多次点击
                if (currentTime - lastClickTime < clickThreshold) {
                    multiClickCount++
                } else {
                    multiClickCount = 1
                }
                lastClickTime = currentTime
                // The count is reset before acting, so the next hidden trigger needs three new
                // taps.
                if (multiClickCount >= 3) {
                    multiClickCount=0
                    // Logged-in VIPs only get a toast, logged-in non-VIPs get the redeem dialog,
                    // and everyone else is asked to log in first.
                    if (SPUtil.isLogin&&SPUtil.isVip){
                        Toast.makeText(this, "您已是OMO会员", Toast.LENGTH_SHORT).show()
                    }else if (SPUtil.isLogin) {
                        //显示兑换弹窗
                        showRedeem()
                    } else {
                        //登录
                        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
                        // After login, a VIP only sees a toast, while an expired, zero or failed
                        // membership response leads straight to the redeem dialog.
                        LoginDialog.show(this,  {
                            loginViewModel.updateLoginStatus(true)
                        }, { response: Response<BaseResult<Member>> ->
                            if (response.isSuccessful) {
                                 val result = response.body()
                                 val memberExpire = result?.result?.memberExpire ?: 0L
                                 if (memberExpire > 0) {
                                    SPUtil.vipExpireTime = memberExpire
                                }
                                val currentTime = System.currentTimeMillis() / 1000
                                if (currentTime < memberExpire) {
                                    SPUtil.isVip = true
                                    loginViewModel.updateVipStatus(true)
                                    Toast.makeText(this, "您已是OMO会员", Toast.LENGTH_SHORT).show()
                                } else {
                                    SPUtil.isVip = false;
                                    loginViewModel.updateVipStatus(false)
                                    showRedeem()
                                }
                            } else {
                                showRedeem()
                            }
                        })

                    }
                }
            }
        }
    }
    /**
     * Builds the redeem dialog, sends the entered code, and on success refreshes the member info
     * to update VIP status.
     */
    private fun showRedeem(){
        // Inflated with no parent, so the root's layout params are not applied; the window size is
        // set after show instead.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_redeem, null)
        val builder = AlertDialog.Builder(this,R.style.CustomAlertDialogTheme)
        builder.setView(view)
        val dialog = builder.create()
        view.findViewById<ImageView>(R.id.redeem_close).setOnClickListener {
            dialog.dismiss()
        }
        val code = view.findViewById<EditText>(R.id.redeem_code)
        // Each press launches a coroutine tied to the activity's lifecycle, so it is cancelled if
        // the activity is destroyed.
        view.findViewById<Button>(R.id.redeem_btn).setOnClickListener {
            lifecycleScope.launch {
                val apiService = ApiService.createService(this@SettingActivity)
                // The text is sent as typed in the form field "code", with no trimming and no
                // check for an empty value.
                val requestBody = FormBody.Builder().add("code",code.text.toString()).build()
                // 兑换
                val response = apiService.collectRedeem(requestBody,"Bearer ${SPUtil.token}")
                if (response.isSuccessful) {
                    // 请求成功，处理响应数据
                    val result = response.body()
                    // Only this exact result code counts as success; any other code, or a null
                    // body, shows the server's message instead.
                    if (result?.code == "00000") {
                        //兑换成功
                        Toast.makeText(this@SettingActivity, "兑换成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        // A second request fetches the user info and applies the same expiry rule
                        // used after login to set VIP status.
                        lifecycleScope.launch {
                            val response = apiService.getUserInfo("Bearer ${SPUtil.token}")
                            if (response.isSuccessful) {
                                val result = response.body()
                                val memberExpire = result?.result?.memberExpire ?: 0L
                                if (memberExpire > 0) {
                                    SPUtil.vipExpireTime = memberExpire
                                }
                                val currentTime = System.currentTimeMillis() / 1000 // 获取当前时间戳，以秒为单位
                                if (currentTime < memberExpire) {
                                    SPUtil.isVip = true
                                    loginViewModel.updateVipStatus(true)
                                } else {
                                    SPUtil.isVip = false;
                                    loginViewModel.updateVipStatus(false)
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this@SettingActivity, response.body()?.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Reached for any unsuccessful HTTP status, not only for a lost connection.
                    Toast.makeText(this@SettingActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Window attributes take effect only once the dialog is shown, so sizing follows show().
        dialog.show()
        if (dialog.window != null) {
            val attributes = dialog.window!!.attributes
            // Example: a 2400 by 1080 display gives an 800 pixel tall, 800 pixel wide dialog.
            attributes.height = resources.displayMetrics.heightPixels / 3
            attributes.width = (resources.displayMetrics.widthPixels / 1.35).toInt()
            dialog.window!!.attributes = attributes
        }
    }
    /**
     * Paints the text with a vertical gradient from the first color at the top to white at the
     * font's full height.
     */
    private fun setTextViewGradient(textView: TextView) {
        val colors = intArrayOf(Color.parseColor("#FFE8C5"), Color.parseColor("#FFFFFF"))
        val positions = floatArrayOf(0f, 1f)
        // The gradient spans bottom minus top of the font metrics; with top -30 and bottom 8 it
        // covers 38 pixels, and CLAMP repeats the end colors beyond that.
        val shader = LinearGradient(
            0f, 0f, 0f, textView.paint.fontMetrics.bottom - textView.paint.fontMetrics.top,
            colors, positions,
            Shader.TileMode.CLAMP
        )
        // The shader sits on the TextView's own paint, so it lasts until the paint is changed;
        // invalidate forces a redraw with it.
        textView.paint.shader = shader
        textView.invalidate()
    }
}

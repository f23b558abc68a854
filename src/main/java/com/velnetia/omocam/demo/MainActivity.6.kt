package com.velnetia.omocam.demo

import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velnetia.omocam.entity.Popup
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.AdDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(), View.OnClickListener {
    private fun checkUpdate() {
        val packageInfo: PackageInfo =
            packageManager.getPackageInfo(packageName, 0)
        SPUtil.localVersionCode = packageInfo.versionCode
        @Suppress("DEPRECATION")
        SPUtil.localVersionName = packageInfo.versionName

        lifecycleScope.launch(Dispatchers.Main) {
            val service = ApiService.createService(this@MainActivity)
            val result = service.getUpdateInfo()
            if (result.isSuccessful) {
                val update = result.body()?.result
                update?.let {
                    SPUtil.remoteVersionCode = it.versionCode
                }
                update?.versionName?.let {
                    SPUtil.remoteVersionName = it
                }
                // An update is offered only if it is newer than both the installed and the skipped
                // version. It is forced when versionForce is 2.
                update?.takeIf { it.versionCode > packageInfo.versionCode && it.versionCode > SPUtil.skipVersionCode }?.let {
                    initUpdateView(it, it.versionForce == 2)
                }
            } else {
                Toast.makeText(this@MainActivity, "检查更新失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkPopups() {
        lifecycleScope.launch(Dispatchers.Main) {
            val service = ApiService.createService(this@MainActivity)
            val result = service.getPopups()
            if (result.isSuccessful) {
                val popups = result.body()?.result ?: return@launch
                val popup = popups.firstOrNull {
                    // Only the first matching popup is used. Status 0 and platform 2 are skipped.
                    // Vip 2 is hidden from VIP users, and vip 1 from non-VIP users.
                    it.status != 0
                            && it.platform != 2
                            && !(SPUtil.isVip && it.vip == 2)
                            && !(!SPUtil.isVip && it.vip == 1)
                            && isCurrentTimeInRange(it.startTime, it.endTime)
                } ?: return@launch
                // The same stored popup increments the launch count. A different popup replaces it
                // and restarts the count at 0.
                if (SPUtil.popup != "" && Popup.fromString(SPUtil.popup) == popup) {
                    SPUtil.popupOpenTimes++
                } else {
                    SPUtil.popup = popup.toString()
                    SPUtil.popupOpenTimes = 0
                }
                // Shows on every third matching launch (counts 0, 3, 6…) and at most popup.times
                // times. With times = 2 the limit is 5, so it shows at counts 0 and 3.
                if (SPUtil.popupOpenTimes < popup.times * 3 - 1 && SPUtil.popupOpenTimes % 3 == 0) {
                    AdDialog.show(this@MainActivity, popup.img, popup.url)
                }
            }
        }
    }

    private fun isCurrentTimeInRange(startTime: String, endTime: String): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        try {
            val start = dateFormat.parse(startTime)
            val end = dateFormat.parse(endTime)
            val currentTime = Date()
            if (start != null && end != null) {
                // Both bounds are exclusive. An unparseable or null time returns false, so that
                // popup is skipped.
                return currentTime.after(start) && currentTime.before(end)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "isCurrentTimeInRange error: ${e.message}", e)
        }
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the volume key, so it triggers the take button instead of
        // changing the volume.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            take.performClick()
            true
        } else super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}

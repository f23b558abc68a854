package com.velnetia.omocam.demo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.LivePhoto
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.EasyAlbum
import io.github.tellerel.MediaData
import io.github.tellerel.interfaces.FilterPreviewCallback
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jcodec.movtool.MetadataEditor

class MainActivity : BaseActivity(), View.OnClickListener {
    private lateinit var camera: CameraView
    private var cameraReady = false
    private var dialog: BottomSheetDialog? = null

    private var skipProgressCb = false
    private var wanggexianOpen = false

    private var baoguangAuto = false
    private var zaodianAuto = false
    private var rouguangAuto = false
    private var sesanAuto = false
    private var anjiaoAuto = false
    private var sewenAuto = false

    private var multiFilter: MultiFilter? = null
    lateinit var currentFilter: Filter

    companion object

    private fun prepareEasyAlbum() {
        EasyAlbum.config().setResIdMap(Constant.filterList.associate { it.name to it.icon })
        // "全部" is put at index 0 so it always leads the filter order, ahead of every name from
        // Constant.filterList.
        EasyAlbum.config().setFilterNameOrder(Constant.filterList.map { it.name }.toMutableList().apply { add(0, "全部") })
        EasyAlbum.config().setFilterPreviewCallback(object : FilterPreviewCallback {
            override fun onPreview(result: List<MediaData>) {
                PreviewActivity.setMediaDataList(result)
                startActivity(Intent(this@MainActivity, PreviewActivity::class.java))
            }

            override fun onSaveBitmap(bitmap: Bitmap?) {
                if (SPUtil.saveToSystemAlbum) {
                    if (bitmap != null) {
                        lifecycleScope.launch(Dispatchers.IO) { saveBitmapToAlbum(this@MainActivity, bitmap) }
                    }
                }
            }

            override fun onDownloadLivePhoto(media: MediaData?): Boolean {
                if (media == null) return false
                if (!LivePhoto.isSupport()) return false
                try {
                    val file = File(media.path)
                    val editor = MetadataEditor.createFrom(file)
                    val keyedMeta = editor.keyedMeta
                    // Falls back to 1000 when the video has no "snapshot-cover" keyed metadata or
                    // its value has no int.
                    val snapshotTime =
                        keyedMeta.get("snapshot-cover")?.int ?: 1000
                    // 截取帧保存为图片
                    val frame = getFrameAtTime(media.path, snapshotTime)
                    if (frame == null) return false
                    // The photo name is the file name with every ".mp4" removed, e.g. "a.mp4"
                    // becomes "a".
                    return LivePhoto.save(this@MainActivity, frame, file.name.replace(".mp4", ""), file.absolutePath)
                } catch (e: Exception) {
                    Logger.e("MainActivity", "onDownloadLivePhoto error: ${e.message}", e)
                    return false
                }
            }
        })
    }

    /**
     * Resets all six adjustments to the current filter's defaults, marks them automatic, and
     * pushes the defaults to the camera, the filters and the controls.
     */
    private fun chongzhi() {
        baoguangAuto = true
        zaodianAuto = true
        rouguangAuto = true
        sesanAuto = true
        anjiaoAuto = true
        sewenAuto = true

        currentFilter.baoguangValue = currentFilter.baoguang
        currentFilter.zaodianValue = currentFilter.zaodian
        currentFilter.rouguangValue = currentFilter.rouguang
        currentFilter.sesanValue = currentFilter.sesan
        currentFilter.anjiaoValue = currentFilter.anjiao
        currentFilter.sewenValue = currentFilter.sewen

        // Exposure is the filter default scaled by 4.86, e.g. baoguang 0.5 gives 2.43.
        camera.exposureCorrection =
            currentFilter.baoguang * 4.86f
        currentFilterProvider.zaodianChanged(multiFilter, currentFilter.zaodian)
        currentFilterProvider.rouguangChanged(multiFilter, currentFilter.rouguang)
        currentFilterProvider.sesanChanged(multiFilter, currentFilter.sesan)
        currentFilterProvider.anjiaoChanged(multiFilter, currentFilter.anjiao)
        currentFilterProvider.sewenChanged(multiFilter, currentFilter.sewen)

        baoguang_manual.setImageResource(R.drawable.reset_close)
        zaodian_manual.setImageResource(R.drawable.reset_close)
        rouguang_manual.setImageResource(R.drawable.reset_close)
        sesan_manual.setImageResource(R.drawable.reset_close)
        anjiao_manual.setImageResource(R.drawable.reset_close)
        sewen_manual.setImageResource(R.drawable.reset_close)
        rouguang_dot.visibility = View.INVISIBLE
        sesan_dot.visibility = View.INVISIBLE
        anjiao_dot.visibility = View.INVISIBLE
        sewen_dot.visibility = View.INVISIBLE

        // The flag is set only around these programmatic progress writes and must be cleared right
        // after them.
        skipProgressCb = true
        // Each seek bar uses its own scale and toInt truncates, e.g. sesan 0.3 * 333.33 = 99.999
        // gives 99, zaodian 0.5 * 100 gives 50.
        baoguang_seek.progress = (currentFilter.baoguang * 10).toInt()
        zaodian_seek.progress = (currentFilter.zaodian * 100).toInt()
        rouguang_seek.progress = (currentFilter.rouguang * 10).toInt()
        sesan_seek.progress = (currentFilter.sesan * 333.33f).toInt()
        anjiao_seek.progress = (currentFilter.anjiao * 10).toInt()
        sewen_seek.progress = (currentFilter.sewen * 10).toInt()
        skipProgressCb = false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 10001 is the request code used when opening the app's settings page.
        if (requestCode == 10001) {
            // 检查被明确拒绝的权限现在是否已被允许
            for (pms: String in SPUtil.ignoredPermissions) {
                // 如果权限已被允许
                if (ContextCompat.checkSelfPermission(this, pms) == PackageManager.PERMISSION_GRANTED) {
                    // 从禁用列表中移除该权限
                    SPUtil.ignoredPermissions = (SPUtil.ignoredPermissions - pms).toMutableSet()
                }
            }
            // 检查是否有网络权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                // 检查是否有更新
                checkUpdate()
                // 弹窗通知
                checkPopups()
            }
            // 检查是否有相机权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Without this guard a second return from settings would attach another camera
                // Listener.
                if (cameraReady) {
                    return
                }
                // Camera setup runs on the main looper after 50 ms; cameraReady is set only inside
                // the delayed block.
                Handler(Looper.getMainLooper()).postDelayed({
                    // 初始化相机
                    camera.setLifecycleOwner(this)
                    camera.addCameraListener(Listener())
                    camera.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE)
                    cameraReady = true
                }, 50)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 10000 is the code passed to requestPermissions in actionOrRequestPermissions.
        if (requestCode == 10000) {
            var permReadFile = false
            if (grantResults.isNotEmpty()) {
                for (index in grantResults.indices) {
                    // 隐藏引导窗口
                    findViewById<View>(R.id.privacy_window).visibility = View.GONE
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        // 获取了该权限，从禁用列表中移除
                        SPUtil.ignoredPermissions = (SPUtil.ignoredPermissions - permissions[index]).toMutableSet()
                        // 对应权限获得后的事件
                        when (permissions[index]) {
                            // 如果获得了相机权限
                            Manifest.permission.CAMERA -> {
                                // 初始化相机
                                camera.setLifecycleOwner(this)
                                camera.addCameraListener(Listener())
                                camera.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE)
                                cameraReady = true
                            }
                            // 如果获得了网络权限
                            Manifest.permission.INTERNET -> {
                                // 检查是否有更新
                                checkUpdate()
                                // 弹窗通知
                                checkPopups()
                            }
                            // 如果获得了读取权限，标记为需要初始化相册
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO -> permReadFile = true
                        }
                    } else {
                        // 没有该权限，加入禁用列表
                        SPUtil.ignoredPermissions = (SPUtil.ignoredPermissions + permissions[index]).toMutableSet()
                    }
                }
                // Checked after the loop so the album is prepared and started once, even when
                // several read permissions are granted together.
                if (permReadFile) {
                    // 初始化相册
                    prepareEasyAlbum()
                    // 启动相册
                    EasyAlbum.from(this).start(true) { }
                }
            }
        }
    }

    /**
     * 申请或执行权限或动作
     * @param permissions 所需要的权限（可以传入多个）
     * @param hint 提示文本
     * @param request 为1时，权限被明确拒绝过则引导前往设置
     * @param action 已拥有全部权限时执行的代码段
     * @return 是否已拥有全部权限并执行了动作
     */
    private fun actionOrRequestPermissions(
        permissions: Array<String>, hint: String = "", request: Int = 1, action: () -> Unit = {}
    ): Boolean {
        // 判断是否有所有权限
        val permissionDenied = permissions.any {
            // 缺少该权限
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // 如果权限不存在
        if (permissionDenied) {
            // 权限相关描述
            val permTitleId: String = when (permissions[0]) {
                // The label is chosen from the first permission only; any other first permission
                // gives an empty label.
                Manifest.permission.CAMERA -> "相机和录音"
                Manifest.permission.INTERNET -> "网络"
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO -> "存储"
                else -> ""
            }
            // 是否有权限被明确拒绝过
            val permRejected: String? = permissions.find { it in SPUtil.ignoredPermissions }
            // 如果没有权限被明确拒绝过
            if (permRejected == null) {
                // 弹出申请权限窗口
                val builder: AlertDialog = AlertDialog.Builder(this)
                    .setMessage("为了更好地为您提供服务，我们需要获取$permTitleId" + "权限")
                    .setPositiveButton("确定") { _, _ ->
                        ActivityCompat.requestPermissions(this, permissions, 10000)
                    }.setNegativeButton("取消") { _, _ ->
                        findViewById<View>(R.id.privacy_window).visibility = View.GONE
                    }.create()
                // 设置dialog背景透明
                builder.window?.setDimAmount(0f)
                builder.show()
                // 显示横幅
                if (hint != "") {
                    // The banner is shown only when a hint is given; either dialog button hides it
                    // again.
                    findViewById<View>(R.id.privacy_window).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.privacy_window_text).text = hint
                }
            } else {
                // 如果是指引打开权限
                if (request == 1) {
                    // 弹出前往设置的提示窗口
                    AlertDialog.Builder(this)
                        .setMessage("请在设置-应用-OMO复古相机中，打开$permTitleId" + "权限")
                        .setPositiveButton("去设置") { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivityForResult(intent, 10001)
                        }
                        .setNegativeButton("取消") { _, _ -> }.show()
                }
            }
            // False whenever any permission is missing, even after a dialog is shown; action runs
            // only when all are granted.
            return false
        }
        action()
        return true
    }

    @Throws(Exception::class)
    fun saveExif(oldFilePath: InputStream?, newFilePath: String?) {
        // Either argument being null throws NullPointerException here, which @Throws lets reach
        // the caller.
        val oldExif = ExifInterface(oldFilePath!!)
        val newExif = ExifInterface(newFilePath!!)
        // 通过反射复制所有以TAG开头的Exif属性
        val cls = ExifInterface::class.java
        // Reflection copies every public field of ExifInterface whose name starts with TAG;
        // get(cls) works because these are static constants.
        val fields = cls.fields
        for (i in fields.indices) {
            val name = fields[i].name
            if (!TextUtils.isEmpty(name) && name.startsWith("TAG")) {
                val attribute = fields[i].get(cls)?.toString()
                if (attribute != null) {
                    val value: String? = oldExif.getAttribute(attribute)
                    // Tags absent from the source are skipped, so the target keeps its own value
                    // for them.
                    if (value != null) {
                        newExif.setAttribute(attribute, value)
                    }
                }
            }
        }
        // Nothing is written to the new file until saveAttributes runs.
        newExif.saveAttributes()
    }

    /**
     * 相机闪屏
     */
    private fun flashScreen() {
        // 闪屏
        runOnUiThread {
            // 隐藏网格线
            if (wanggexianOpen) {
                // The grid is turned off during the 50 ms flash so it does not show over the flash
                // view, then redrawn as 3x3.
                camera.grid = Grid.OFF
            }
            flashView.visibility = View.VISIBLE
            flashView.postDelayed({
                flashView.visibility = View.GONE
                // 恢复网格线
                if (wanggexianOpen) {
                    camera.grid = Grid.DRAW_3X3
                }
            }, 50)
        }
    }

    private fun cameraVibrate() {
        val vibrator: Vibrator
        // VibratorManager exists from API 31; older versions use the vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.defaultVibrator
        } else {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // VibrationEffect exists from API 26; both paths vibrate for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    100, VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator.vibrate(100)
        }
    }
}

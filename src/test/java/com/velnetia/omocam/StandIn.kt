package com.velnetia.omocam

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import com.velnetia.omocam.standin.ApiStandIn
import com.velnetia.omocam.utils.SPUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the API stand-in on 127.0.0.1 and points the app at it; also runs SPUtil.init. */
fun startStandIn(): ApiStandIn {
    val standIn = ApiStandIn().start()
    System.setProperty("omocam.api.url", standIn.baseUrl)
    SPUtil.init(RuntimeEnvironment.getApplication())
    return standIn
}

/** Points the app at a port nobody listens on. */
fun pointAtNothing() {
    val socket = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
    System.setProperty("omocam.api.url", "http://127.0.0.1:${socket.localPort}")
    socket.close()
    SPUtil.init(RuntimeEnvironment.getApplication())
}

/** Idles the paused main looper while OkHttp's threads work, until [done] holds (at most 10 s). */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Logs in through the login dialog on screen: asks the stand-in for a code, enters it, ticks the
 * agreement, and lets the code's 60 s countdown run out so the next test can ask again.
 */
fun logInThroughDialog(standIn: ApiStandIn, phone: String = "13800138000", until: () -> Boolean = { SPUtil.isLogin }) {
    val dialog = ShadowDialog.getLatestDialog()
    dialog.type(R.id.login_phone, phone)
    dialog.click(R.id.login_getcode)
    waitFor("the code") { standIn.codeSentTo(phone) != null }
    dialog.type(R.id.login_code, standIn.codeSentTo(phone)!!)
    dialog.click(R.id.login_check_layout)
    dialog.click(R.id.login_btn)
    waitFor("the login", until)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
}

/** Every ImageView in [v]'s tree: the effect overlays CameraView holds. */
fun overlays(v: View): List<ImageView> = when (v) {
    is ImageView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { overlays(v.getChildAt(it)) }
    else -> emptyList()
}

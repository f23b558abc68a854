// Stand-in for the app's own backend (RetrofitUtil's https://api.example), which cannot be had here:
// a small working server on the JDK's HTTP server that answers net/ApiService's endpoints with
// {code, message, result} ("00000" = success). It issues a code per phone, logs in with phone + that
// code and hands out a token (one current token per phone; an older one is answered 203 on
// /auth/member, an unknown one 401), and serves prices, popups, the link, the update record,
// images and Alipay order strings. Its members never have a future memberExpire and it refuses
// every redeem code, unless a test's own call sets otherwise.
// Start: see README.md ("Stand-ins"); the app reaches it with -Domocam.api.url=<baseUrl>.
package com.velnetia.omocam.standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class ApiStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()   // phone -> code last sent
    private val tokens = ConcurrentHashMap<String, String>()  // phone -> its current token
    private val phones = ConcurrentHashMap<String, String>()  // every token issued -> phone
    private var memberExpire = 0L
    private var redeemAccepted = false

    /** "METHOD /path" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** The form of every order created. */
    val orders: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    /** The record /version/android/latest answers (versionCode 1: nothing newer than the manifest's). */
    var update: Map<String, Any> = mapOf(
        "id" to 1, "versionCode" to 1, "downloadUrl" to "", "versionName" to "1.0",
        "versionContent" to "", "versionForce" to 1,
    )

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The list /popup answers: by default one ad for everyone, running from yesterday to tomorrow. */
    var popups: List<Map<String, Any>> = listOf(popup(1))

    /** A popup record running from [fromDays] to [toDays] days from now (vip 0: everyone, 1: members, 2: others). */
    fun popup(id: Int, status: Int = 1, platform: Int = 1, vip: Int = 0, fromDays: Int = -1, toDays: Int = 1): Map<String, Any> {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val now = System.currentTimeMillis()
        return mapOf(
            "id" to id, "img" to listOf("$baseUrl/img/ad_$id.png", "$baseUrl/img/ad_${id}b.png"),
            "url" to listOf("", ""), "status" to status, "weight" to 1, "platform" to platform, "vip" to vip,
            "times" to 3, "startTime" to format.format(Date(now + fromDays * 86_400_000L)),
            "endTime" to format.format(Date(now + toDays * 86_400_000L)),
        )
    }

    /** The code the SMS to [phone] would carry. */
    fun codeSentTo(phone: String): String? = codes[phone]

    fun tokenOf(phone: String): String? = tokens[phone]

    /** Only a test's own call makes members: every member then expires at [expire] (epoch s). */
    fun setMemberExpireForTest(expire: Long) { memberExpire = expire }

    /** Only a test's own call makes redeem codes succeed. */
    fun acceptRedeemForTest(accept: Boolean) { redeemAccepted = accept }

    fun start(): ApiStandIn {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add("${ex.requestMethod} $path")
        val form = form(ex)
        when (path) {
            "/auth/code" -> {
                val phone = form["phone"] ?: ""
                if (!phone.matches(Regex("1\\d{10}"))) return reply(ex, 200, "A0402", "手机号格式错误")
                val code = (100000 + random.nextInt(900000)).toString()
                codes[phone] = code
                println("ApiStandIn: code for $phone is $code")
                reply(ex, 200, "00000", "成功", "验证码已发送")
            }
            "/auth/login" -> {
                val phone = form["phone"] ?: ""
                val code = form["code"]
                if (code == null || codes[phone] != code) return reply(ex, 200, "A0401", "验证码错误")
                codes.remove(phone)
                val token = UUID.randomUUID().toString().replace("-", "")
                tokens[phone] = token
                phones[token] = phone
                reply(ex, 200, "00000", "成功", mapOf("token" to token))
            }
            "/auth/member" -> {
                val phone = phones[bearer(ex)] ?: return reply(ex, 401, "A0301", "未登录")
                if (tokens[phone] != bearer(ex)) return reply(ex, 203, "A0302", "登录已失效")
                reply(ex, 200, "00000", "成功", mapOf("uid" to "u$phone", "phone" to phone, "memberExpire" to memberExpire))
            }
            "/price" -> reply(ex, 200, "00000", "成功", listOf(
                price("omo_year", 38, true, "", 2), price("", 30, false, "year1", 2),
                price("", 12, false, "month1", 3),
            ))
            "/v1/alipay/order" -> {
                current(ex) ?: return reply(ex, 401, "A0301", "未登录")
                orders.add(form)
                val amount = (form["amount"]?.toIntOrNull() ?: 0) / 100.0
                val orderStr = "app_id=standin&method=alipay.trade.app.pay&out_trade_no=${UUID.randomUUID()}" +
                    "&subject=${form["type"]}&total_amount=%.2f".format(Locale.US, amount)
                reply(ex, 200, "00000", "成功", mapOf("orderStr" to orderStr))
            }
            "/redeem/collect" -> {
                current(ex) ?: return reply(ex, 401, "A0301", "未登录")
                if (redeemAccepted) reply(ex, 200, "00000", "成功", 1) else reply(ex, 200, "A0400", "兑换码无效")
            }
            "/link" -> reply(ex, 200, "00000", "成功", mapOf("url" to mapOf(
                "vip" to "$baseUrl/img/qr_vip.png", "other" to "$baseUrl/img/qr_other.png",
            )))
            "/popup" -> reply(ex, 200, "00000", "成功", popups)
            "/version/android/latest" -> reply(ex, 200, "00000", "成功", update)
            else -> if (path.startsWith("/img/") && path.endsWith(".png")) image(ex, path)
                else reply(ex, 404, "A0404", "不存在")
        }
    }

    private fun price(iosKey: String, price: Int, ios: Boolean, androidKey: String, position: Int) = mapOf(
        "ios_purchase_key" to iosKey, "price" to price, "is_ios_product" to ios, "android_key" to androidKey,
        "language" to "zh", "currency" to "CNY", "position" to position,
        "display_name" to if (position == 2) "年度会员" else "月度会员", "region" to "CN",
    )

    private fun bearer(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""

    /** The phone of a current token, or null. */
    private fun current(ex: HttpExchange): String? =
        phones[bearer(ex)]?.takeIf { tokens[it] == bearer(ex) }

    private fun form(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return body.split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    private fun reply(ex: HttpExchange, status: Int, code: String, message: String, result: Any? = null) {
        val json = gson.toJson(mapOf("code" to code, "message" to message, "result" to result))
        send(ex, status, "application/json; charset=utf-8", json.toByteArray())
    }

    /** A 64×64 one-colour PNG, its colour taken from the name. */
    private fun image(ex: HttpExchange, path: String) {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(path.hashCode() or 0x404040); fillRect(0, 0, 64, 64); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ApiStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
            println("API stand-in on ${standIn.baseUrl} (app: -Domocam.api.url=${standIn.baseUrl})")
        }
    }
}

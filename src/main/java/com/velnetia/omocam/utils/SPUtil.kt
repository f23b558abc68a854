/*
 * Keeps the app's persisted settings and session values in one private SharedPreferences file,
 * exposed as companion-object properties whose getters read a key and whose setters write it back.
 * init must run before any property is touched, since every accessor goes through the lateinit sp
 * field. Each getter supplies its own default when the key is absent, so a fresh install reads
 * false, zero, empty strings or the fixed fallbacks given per key. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background. logout resets only the
 * account-related keys.
 */
package com.velnetia.omocam.utils

import android.content.Context
import android.content.SharedPreferences

class SPUtil {
    companion object {
        /**
         * Set by init; reading it earlier throws UninitializedPropertyAccessException, so every
         * property below fails the same way before init has run.
         */
        lateinit var sp: SharedPreferences

        /**
         * Opens the file named "sp" in private mode; calling it again just reassigns sp to the
         * file of the same name.
         */
        fun init(context: Context){
            sp = context.getSharedPreferences("sp", Context.MODE_PRIVATE)
        }

        /**
         * Each property maps to a key spelled like its own name, and each setter does its own edit
         * and apply, so setting several properties in a row issues several separate writes.
         */
        var lastLivePhotoClosed: Boolean
            get() = sp.getBoolean("lastLivePhotoClosed", false)
            set(value) = sp.edit().putBoolean("lastLivePhotoClosed", value).apply()

        var lastShanguangdengOpened: Boolean //是否开启闪光灯
            get() = sp.getBoolean("lastShanguangdengOpened", false)
            set(value) = sp.edit().putBoolean("lastShanguangdengOpened", value).apply()

        var lastFrontCameraUsed: Boolean
            get() = sp.getBoolean("lastFrontCameraUsed", false)
            set(value) = sp.edit().putBoolean("lastFrontCameraUsed", value).apply()

        var lastQiehuafuType: Int
            get() = sp.getInt("lastQiehuafuType", 0)
            set(value) = sp.edit().putInt("lastQiehuafuType", value).apply()

        var lastWanggexianOpened: Boolean
            get() = sp.getBoolean("lastWanggexianOpened", false)
            set(value) = sp.edit().putBoolean("lastWanggexianOpened", value).apply()

        /**
         * The non-null assertion holds because a default is passed, so a missing key yields
         * "Fuji-NC".
         */
        var lastFilter: String
            get() = sp.getString("lastFilter", "Fuji-NC")!!
            set(value) = sp.edit().putString("lastFilter", value).apply()

        var lastTakenPicPath: String
            get() = sp.getString("lastTakenPicPath", "")!!
            set(value) = sp.edit().putString("lastTakenPicPath", value).apply()

        /**
         * Stored as one string joined with ';' and split back on read; with no saved value the
         * default set keeps insertion order and reads as ixus130, Fuji-NC, iPhone5s, Fuji-X.
         * Saving an empty list writes an empty string, which reads back as a list holding one
         * empty string.
         */
        var shoucangList: List<String>
            get() = sp.getString("shoucangList", mutableSetOf(
                "ixus130", "Fuji-NC", "iPhone5s", "Fuji-X"
            ).joinToString(";"))!!.split(";")
            set(value) = sp.edit().putString("shoucangList", value.joinToString(";")).apply()

        var token: String
            get() = sp.getString("token", "")!!
            set(value) = sp.edit().putString("token", value).apply()

        var phone: String
            get() = sp.getString("phone", "")!!
            set(value) = sp.edit().putString("phone", value).apply()

        var isLogin: Boolean
            get() = sp.getBoolean("isLogin", false)!!
            set(value) = sp.edit().putBoolean("isLogin", value).apply()

        var isVip: Boolean
            get() = sp.getBoolean("isVip", false)!!
            set(value) = sp.edit().putBoolean("isVip", value).apply()

        var vipExpireTime: Long
            get() = sp.getLong("vipExpireTime", 0L)!!
            set(value) = sp.edit().putLong("vipExpireTime", value).apply()

        /**
         * Returns the set held by SharedPreferences, whose contract forbids modifying it, so to
         * change the value build a new set and assign it.
         */
        var ignoredPermissions:Set<String>
            get() {
                return sp.getStringSet("ignoredPermissions", mutableSetOf())!!
            }
            set(value) {
                sp.edit().putStringSet("ignoredPermissions", value).apply()
            }

        var hasAgreementPrivacy:Boolean
            get() {
                return sp.getBoolean("hasAgreementPrivacy", false)
            }
            set(value) {
                sp.edit().putBoolean("hasAgreementPrivacy", value).apply()
            }

        /**
         * Version codes default to 1 and version names to "1.0.0" when nothing has been saved.
         */
        var localVersionCode:Int
            get() {
                return sp.getInt("localVersionCode", 1)
            }
            set(value) {
                sp.edit().putInt("localVersionCode", value).apply()
            }

        var localVersionName:String
            get() {
                return sp.getString("localVersionName", "1.0.0")!!
            }
            set(value) {
                sp.edit().putString("localVersionName", value).apply()
            }

        var remoteVersionCode:Int
            get() {
                return sp.getInt("remoteVersionCode", 1)
            }
            set(value) {
                sp.edit().putInt("remoteVersionCode", value).apply()
            }

        var remoteVersionName:String
            get() {
                return sp.getString("remoteVersionName", "1.0.0")!!
            }
            set(value) {
                sp.edit().putString("remoteVersionName", value).apply()
            }

        var skipVersionCode:Int
            get() {
                return sp.getInt("skipVersionCode", 1)
            }
            set(value) {
                sp.edit().putInt("skipVersionCode", value).apply()
            }

        /**
         * Unlike most flags here, this one and addTimestamp default to true.
         */
        var saveToSystemAlbum:Boolean
            get() {
                return sp.getBoolean("saveToSystemAlbum", true)
            }
            set(value) {
                sp.edit().putBoolean("saveToSystemAlbum", value).apply()
            }

        var addTimestamp:Boolean
            get() {
                return sp.getBoolean("addTimestamp", true)
            }
            set(value) {
                sp.edit().putBoolean("addTimestamp", value).apply()
            }

        var timestampStyle:String
            get() {
                return sp.getString("timestampStyle", "")!!
            }
            set(value) {
                sp.edit().putString("timestampStyle", value).apply()
            }

        var popup:String
            get() {
                return sp.getString("popup", "")!!
            }
            set(value) {
                sp.edit().putString("popup", value).apply()
            }

        /**
         * Counters start at 0; incrementing means reading, adding one and assigning back, which is
         * a read followed by a separate write.
         */
        var popupOpenTimes:Int
            get() {
                return sp.getInt("popupOpenTimes", 0)
            }
            set(value) {
                sp.edit().putInt("popupOpenTimes", value).apply()
            }

        var takeTimes:Int
            get() {
                return sp.getInt("takeTimes", 0)
            }
            set(value) {
                sp.edit().putInt("takeTimes", value).apply()
            }




        /**
         * Resets token, phone, login and vip keys to their read defaults; camera settings,
         * filters, favourites and version data are left as they are.
         */
        fun logout(){
            token = ""
            phone = ""
            isLogin = false
            isVip = false
            vipExpireTime = 0L
        }
    }
}

/*
 * Refreshes the cached VIP flag from the server's user info, prompting login on a 203 reply and
 * using the cached expiry when the request fails.
 */
package com.velnetia.omocam.demo

import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.LoginDialog

suspend fun checkVipStatus(activity: MainActivity) {
    val apiService = ApiService.createService(activity)
    val response = apiService.getUserInfo("Bearer ${SPUtil.token}")
    if (response.isSuccessful) {
        // 203 means the stored token is no longer accepted
        if (response.code() == 203) {
            LoginDialog.show(activity, SetLoginAction, VipResponseHandler)
        }
        val memberExpire =
            response.body()?.result?.memberExpire
                ?: 0L
        // A missing or zero expiry keeps the old cached value, but isVip is still computed from
        // zero, so it becomes false.
        if (memberExpire > 0L) {
            SPUtil.vipExpireTime = memberExpire
        }
        // Expire times are unix timestamps in seconds
        SPUtil.isVip =
            System.currentTimeMillis() / 1000 < memberExpire
    } else {
        // On failure, VIP status comes from the last expiry that was stored.
        SPUtil.isVip =
            System.currentTimeMillis() / 1000 < SPUtil.vipExpireTime
    }
}

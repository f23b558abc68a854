/*
 * Applies a membership response. On HTTP success it stores a positive expiry and sets isVip by
 * comparing that expiry with the current time.
 */
package com.velnetia.omocam.demo

import com.velnetia.omocam.entity.Member
import com.velnetia.omocam.net.BaseResult
import com.velnetia.omocam.utils.SPUtil
import retrofit2.Response

// 定义处理服务器响应的函数。
object VipResponseHandler : (Response<BaseResult<Member>>) -> Unit {
    override fun invoke(result: Response<BaseResult<Member>>) {
        if (result.isSuccessful) {
            val expireTimestamp: Long = result.body()?.result?.memberExpire ?: 0L
            if (expireTimestamp > 0) {
                SPUtil.vipExpireTime = expireTimestamp
            }
            // The expiry is compared in seconds. A missing body or a zero expiry gives isVip false
            // but keeps the previously stored expiry.
            val nowTimestamp: Long = System.currentTimeMillis() / 1000
            SPUtil.isVip = nowTimestamp < expireTimestamp
        }
    }
}

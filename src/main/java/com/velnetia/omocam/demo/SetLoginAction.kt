/*
 * Zero-argument callback object that marks the user as logged in through SPUtil.
 */
package com.velnetia.omocam.demo

import com.velnetia.omocam.utils.SPUtil

object SetLoginAction : () -> Unit {
    override fun invoke() {
        SPUtil.isLogin = true
    }
}

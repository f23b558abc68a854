/*
 * Plain user record holding id, phone and membership expiry value.
 */
package com.velnetia.omocam.entity

data class Member(
    var uid: String,
    var phone: String,
    var memberExpire: Long,
)

/*
 * Holds two strings, vip and other, with no checks on their contents.
 */
package com.velnetia.omocam.entity

data class Url(
    var vip: String,
    var other: String
)

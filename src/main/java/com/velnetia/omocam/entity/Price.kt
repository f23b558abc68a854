/*
 * Holds one product price with its iOS and Android store keys, locale fields and display position.
 */
package com.velnetia.omocam.entity

data class Price(
    var ios_purchase_key: String, var price: Int, var is_ios_product: Boolean,
    var android_key: String, var language: String, var currency: String, var position: Int,
    var display_name: String, var region: String
)

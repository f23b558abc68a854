/*
 * Wraps one mutable order string, compared by value as a data class.
 */
package com.velnetia.omocam.entity

data class Order(var orderStr: String)

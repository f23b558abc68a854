/*
 * Holds one token string; as a data class it compares by value.
 */
package com.velnetia.omocam.entity

data class Token(var token: String)

/*
 * Holds one Url; as a data class it compares by value.
 */
package com.velnetia.omocam.entity

data class Link(var url: Url)

/*
 * Holds a popup's settings and converts them to and from one pipe-separated line, with its two
 * lists comma-joined.
 */
package com.velnetia.omocam.entity

data class Popup(
    var id: Int,
    var img: List<String>,
    var url: List<String>,
    var status: Int,
    var weight: Int,
    var platform: Int,
    var vip: Int,
    var times: Int,
    var startTime: String,
    var endTime: String
) {
    // Pipe-separated form read back by fromString
    override fun toString(): String {
        return "$id|${img.joinToString(",")}|${url.joinToString(",")}|$status|$weight|$platform|$vip|$times|$startTime|$endTime"
    }

    companion object {
        fun fromString(data: String): Popup {
            // Parts are read by position in toString's order. Fewer than ten parts or a
            // non-numeric number field throws, and an empty list comes back as one empty string.
            val list = data.split("|")
            return Popup(
                list[0].toInt(), list[1].split(","), list[2].split(","), list[3].toInt(),
                list[4].toInt(), list[5].toInt(), list[6].toInt(), list[7].toInt(),
                list[8], list[9]
            )
        }
    }
}

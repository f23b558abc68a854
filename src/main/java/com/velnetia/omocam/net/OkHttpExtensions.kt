package com.velnetia.omocam.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Returns this string as a [RequestBody] using [mediaType] as the Content-Type header.
 */
fun String.toRequestBody(
    mediaType: MediaType?,
): RequestBody {
    // A null media type sends no Content-Type.
    return RequestBody.create(mediaType, this)
}

/**
 * Returns this string as a response body using [contentType] as the "Content-Type" header.
 */
fun String.toResponseBody(contentType: MediaType? = null): ResponseBody {
    return ResponseBody.create(contentType, this)
}

/**
 * Returns this string as a [MediaType], or null if this string is an invalid media type.
 */
fun String.toMediaTypeOrNull(): MediaType? = try {
    // Malformed strings give null; the catch maps anything parse throws to null as well.
    MediaType.parse(this)
} catch (e: Exception) {
    null
}

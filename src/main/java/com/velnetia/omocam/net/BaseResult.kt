package com.velnetia.omocam.net

/**
 * The envelope of every API answer: code "00000" means success, message is shown to the user
 * otherwise, result carries the payload.
 */
data class BaseResult<T>(var code: String, var message: String?, var result: T?)

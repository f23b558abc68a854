package com.velnetia.omocam.entity

/** One row of the effects list: an effect or a sub-effect, or the back row (empty text). */
data class EffectItem(val text: String, val icon: Int, val vip: Boolean)

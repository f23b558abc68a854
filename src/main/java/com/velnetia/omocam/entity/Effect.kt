package com.velnetia.omocam.entity

/**
 * A catalogue effect (Constant.effectList) with its sub-effects; the lists are read by the same
 * index. availableAlphas lists, per sub-effect, the aspect types (0/1/2) it may be used with.
 */
data class Effect(
    val name: String,
    val iconId: Int,
    val subEffectNames: List<String> = emptyList(),
    val subEffectIconIds: List<Int> = emptyList(),
    val subEffectImgIds: List<Int> = emptyList(),
    val isUseBaseBlend: List<Boolean> = emptyList(),
    val availableAlphas: List<List<Int>> = emptyList(),
) {
    // The names the effect list and the overlay read.
    val type get() = name
    val icon get() = iconId
    val subNames get() = subEffectNames
    val subIcons get() = subEffectIconIds
    val subImages get() = subEffectImgIds
    val subAspects get() = availableAlphas

    /** The catalogue marks no sub-effect as VIP-only. */
    val subVips get() = subEffectNames.map { false }
}

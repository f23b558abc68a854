/*
 * Runs the effect picker in two modes, both kept in MainActivity state. When lastExpandEffect is
 * null it lists the top-level groups. Otherwise it lists a back entry, the effectList[0] entry and
 * the expanded group's sub-effects. convert styles each row from currentEffect, currentSubEffect
 * and lastExpandEffect. The row click handler rewrites those same fields, can swap the list
 * through adp_effect.setData, and then redraws. The adapter both reads and writes that shared
 * selection state.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import com.google.android.material.card.MaterialCardView
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.adapter.BaseViewHolder
import com.velnetia.omocam.entity.EffectItem
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.Utils

class EffectAdapter(
    private val mainActivity:MainActivity,
    list:ArrayList<EffectItem>
): BaseRecyclerViewAdapter<EffectItem>(
    mainActivity,
    list,
    R.layout.item_effect
){
    override fun convert(
        holder: BaseViewHolder,
        t: EffectItem,
        index: Int
    ) {
        // In expanded mode, rows 0 and 1 are the back and effectList[0] entries, so sub-effect
        // data is offset by two: index 3 reads subAspects[1]. A sub-effect is dimmed when its
        // aspect list lacks mainActivity.qiehuafuType. Top-level rows and the first two rows are
        // never dimmed.
        val isDark = if(mainActivity.lastExpandEffect == null || index < 2) false else {
            !mainActivity.lastExpandEffect!!.subAspects[index - 2].contains(mainActivity.qiehuafuType)
        }
        holder.getTextView(R.id.rv_effect_name).let {
            // The warm highlight colour marks the current group only in top-level mode; in
            // expanded mode the card stroke shows the selection instead.
            it.text = t.text
            (
                    if(mainActivity.lastExpandEffect == null && mainActivity.currentEffect.type == t.text)
                        it.setTextColor(Color.rgb(255, 206, 133))
                    else if(isDark) it.setTextColor(Color.parseColor("#3D3D3D"))
                    else  it.setTextColor(Color.WHITE)
                    )
        }

        val ic = holder.getImageView(R.id.rv_effect_icon)
        val cardView = holder.getView(R.id.rv_effect_card) as MaterialCardView
        ic.setImageResource(t.icon)
        // In expanded mode the selected row gets a 1.5dp stroke with matching icon padding. Both
        // are reset to zero otherwise, because recycled holders keep earlier values.
        if(mainActivity.lastExpandEffect != null && (mainActivity.currentEffect.type == t.text ||
                    (mainActivity.currentSubEffect != -1 && mainActivity.currentEffect.subNames[mainActivity.currentSubEffect] == t.text))) {
            cardView.strokeWidth = Utils.dp2px(1.5f)
            ic.setPadding(Utils.dp2px(1.5f),Utils.dp2px(1.5f),Utils.dp2px(1.5f),Utils.dp2px(1.5f))
        } else {
            cardView.strokeWidth = 0
            ic.setPadding(0,0,0,0)
        }
        cardView.setCardForegroundColor(ColorStateList.valueOf(Color.parseColor(
            if(isDark) "#C2000000" else "#00000000"
        )))
        holder.getImageView(R.id.rv_effect_vip).let {
            it.visibility = if(t.vip) View.VISIBLE else View.GONE
            it.setImageResource(if(isDark) R.drawable.pro_dark else R.drawable.pro_mini)
        }
        holder.itemView.setOnClickListener {
            // Branch order matters. The empty name is the back entry. effectList[0] is tested
            // before the general group lookup because it is itself in effectList and would
            // otherwise be expanded.
            if(t.text == "") {
                mainActivity.lastExpandEffect = null
                mainActivity.adp_effect.setData(
                    Constant.effectList.map { EffectItem(it.type, it.icon, false) }
                )
            } else if(t.text == Constant.effectList[0].type){
                if(mainActivity.currentSubEffect != -1) {
                    mainActivity.currentEffect = Constant.effectList[0]
                    mainActivity.currentSubEffect = -1
                }
            } else if(Constant.effectList.any { it.type == t.text }){
                mainActivity.lastExpandEffect = Constant.effectList.first { it.type == t.text }
                val list = ArrayList<EffectItem>()
                list.add(EffectItem("", R.drawable.effect_back_icon, false))
                // The loop indexes subNames, subIcons and subVips in parallel, so all three must
                // be at least as long as subNames.
                list.add(EffectItem(Constant.effectList[0].type, Constant.effectList[0].icon, false))

                for (i in 0 until mainActivity.lastExpandEffect!!.subNames.size) {
                    list.add(EffectItem(mainActivity.lastExpandEffect!!.subNames[i], mainActivity.lastExpandEffect!!.subIcons[i],
                        mainActivity.lastExpandEffect!!.subVips[i]))
                }
                mainActivity.adp_effect.setData(list)

            } else {
                // A sub-effect click is ignored when the row is dimmed or is already the selected
                // sub-effect of the current group. A VIP item opens PayActivity unless
                // SPUtil.isVip is set.
                if(!((mainActivity.lastExpandEffect == mainActivity.currentEffect) && mainActivity.currentEffect.subNames[mainActivity.currentSubEffect] == t.text) && !isDark) {
                    if(t.vip && !SPUtil.isVip){
                        mainActivity.startActivity(Intent(mainActivity,PayActivity::class.java))
                    } else {
                        mainActivity.currentEffect = mainActivity.lastExpandEffect!!

                        mainActivity.currentSubEffect = mainActivity.currentEffect.subNames.indexOf(t.text)

                    }
                }
            }
            mainActivity.adp_effect.notifyDataSetChanged()
        }
    }
}

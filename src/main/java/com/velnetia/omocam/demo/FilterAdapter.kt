/*
 * Binds the filter list. Each row shows a name highlighted when it equals
 * MainActivity.currentFilter, a Glide-loaded preview, an icon, a VIP badge and a favourite toggle.
 * Tapping the favourite flips the filter's shoucang flag and persists the name list in
 * SPUtil.shoucangList. Tapping a row hands a different filter, with curImg and its position, to
 * MainActivity.createBottomSheetDialogUpdate.
 */
package com.velnetia.omocam.demo

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.adapter.BaseViewHolder
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil

class FilterAdapter(
    private val mainActivity:MainActivity,
    private val curImg:ImageView,
   list:ArrayList<Filter>
): BaseRecyclerViewAdapter<Filter>(
mainActivity,
list,
    R.layout.item_filter
){
    override fun convert(
        holder: BaseViewHolder,
        t: Filter,
        index: Int
    ) { holder.getTextView(R.id.rv_filter_name).let {
        it.text = t.name
        it.setTextColor(
            if(mainActivity.currentFilter == t) Color.rgb(255, 206, 133) else Color.WHITE
        )
    }
        Glide.with(mainActivity).load(t.image4)
            .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(mainActivity.resources.getDimensionPixelSize(R.dimen.image_corner_radius))))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.getImageView(R.id.rv_filter_image))
        holder.getImageView(R.id.rv_filter_icon).setImageResource(t.icon)
        // The badge appears only for VIP filters while the user is not a subscriber.
        holder.getImageView(R.id.rv_filter_vip).visibility = if(t.vip && !SPUtil.isVip) View.VISIBLE else View.GONE
        holder.getImageView(R.id.rv_filter_shoucang).run {
            background = if(t.shoucang) AppCompatResources.getDrawable(mainActivity, R.drawable.shoucang_open)
            else AppCompatResources.getDrawable(mainActivity, R.drawable.shoucang_close)
            setOnClickListener {
                t.shoucang = !t.shoucang
                background = if(t.shoucang) AppCompatResources.getDrawable(mainActivity, R.drawable.shoucang_open)
                else AppCompatResources.getDrawable(mainActivity, R.drawable.shoucang_close)
                // The stored list is copied to a mutable list and reassigned rather than edited in
                // place, so SPUtil's setter receives the updated names. Membership is decided by
                // contains, not by the new shoucang flag.
                SPUtil.shoucangList = SPUtil.shoucangList.run {
                    if (contains(t.name)) {
                        toMutableList().apply { remove(t.name) }
                    } else {
                        toMutableList().apply { add(t.name) }
                    }
                } 
            }
        }

        holder.itemView.setOnClickListener {
            // Tapping the filter that is already current does nothing.
            if(mainActivity.currentFilter != t) {
                mainActivity.createBottomSheetDialogUpdate(curImg, t, index)
            }
        }
    }
}

/*
 * Binds each Filter into an item_filter row (name, rounded image4 thumbnail, icon, VIP badge and
 * favourite toggle) and wires the row tap. A favourite is kept in two places: on the Filter object
 * and, by name, in SPUtil.shoucangList. The detail screen receives the tapped filter together with
 * the adapter's whole current list.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.adapter.BaseViewHolder
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil

/**
 * The filter list of PreviewActivity. A tap opens FilterDetailActivity, whose result (a filter
 * the user may use) comes back through the activity's requestLauncher.
 */
class PreviewFilterAdapter(
    private val activity: PreviewActivity,
    list: List<Filter>
) : BaseRecyclerViewAdapter<Filter>(activity, list, R.layout.item_filter) {

    override fun convert(holder: BaseViewHolder, t: Filter, index: Int) {
        holder.setText(R.id.rv_filter_name, t.name)
        // Glide first crops the image to fill the view, then rounds its corners by the
        // image_corner_radius dimension in pixels. The image arrives asynchronously.
        Glide.with(activity).load(t.image4)
            .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(activity.resources.getDimensionPixelSize(R.dimen.image_corner_radius))))
            .into(holder.getImageView(R.id.rv_filter_image))
        holder.getImageView(R.id.rv_filter_icon).setImageResource(t.icon)
        // The badge shows only for a VIP filter while the user isn't VIP. GONE also frees its
        // space in the row.
        holder.getImageView(R.id.rv_filter_vip).visibility = if (t.vip && !SPUtil.isVip) View.VISIBLE else View.GONE
        holder.getImageView(R.id.rv_filter_shoucang).run {
            background = AppCompatResources.getDrawable(activity, if (t.shoucang) R.drawable.shoucang_open else R.drawable.shoucang_close)
            setOnClickListener {
                // The flag is flipped in memory and the background redrawn from it before anything
                // is saved, so the row changes at once.
                t.shoucang = !t.shoucang
                background = AppCompatResources.getDrawable(activity, if (t.shoucang) R.drawable.shoucang_open else R.drawable.shoucang_close)
                // The saved list is copied and the name toggled by presence: removed if there,
                // added if not. The whole list is then written back.
                SPUtil.shoucangList = SPUtil.shoucangList.toMutableList().apply {
                    if (contains(t.name)) remove(t.name) else add(t.name)
                }
            }
        }
        holder.itemView.setOnClickListener {
            // The adapter's data is copied into a fresh ArrayList, since the Parcelable list extra
            // needs one.
            val list = ArrayList(getData())
            val intent = Intent(activity, FilterDetailActivity::class.java).apply {
                putExtra("filter", t)
                putParcelableArrayListExtra("filter_list", list)
                putExtra("show_top", true)
            }
            // The result of the detail screen comes back through the activity's launcher, not
            // through this adapter.
            activity.requestLauncher.launch(intent)
        }
    }
}

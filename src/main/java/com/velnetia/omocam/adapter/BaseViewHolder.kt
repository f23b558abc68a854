/*
 * Row holder for the RecyclerView adapters that caches child views by id and offers shortcuts to
 * set text and to load images through Glide with a circle or rounded-corner crop.
 */
package com.velnetia.omocam.adapter

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class BaseViewHolder(itemView: View, private var context: Context) : RecyclerView.ViewHolder(itemView) {

    /** 存放控件集合  */
    private var views = SparseArray<View?>()

    /** 采用泛型进行强转，因为getView(int);的返回值是泛型，所以可以强转为任何类型泛型  */
    fun <V : View> getView(id: Int): V {
        // A cache hit skips findViewById, and a miss searches the row and stores the result under
        // its id.
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        // The cast is unchecked, so a view of the wrong type fails with ClassCastException where
        // the caller receives it, as in getTextView.
        return view as V
    }

    /** 获取textView控件  */
    fun getTextView(id: Int): TextView {
        return getView(id)
    }

    /** 获取imageView控件  */
    fun getImageView(id: Int): ImageView {
        return getView(id)
    }

    /** 设置view显示数据  */
    fun setText(id: Int, text: String) {
        val textView = getTextView(id)
        textView.text = text
    }

    /**
     * 显示圆形图片
     *
     * @param id
     * @param imageUrl
     */
    fun setCircleImage(id: Int, imageUrl: String) {
        // The system default app icon shows until the image has loaded.
        Glide.with(context)
            .load(imageUrl)
            .apply(RequestOptions.circleCropTransform().placeholder(android.R.mipmap.sym_def_app_icon))
            .into(getImageView(id))
    }

    /**
     * 显示圆角图片
     *
     * @param id
     * @param imageUrl
     * @param roundingradius
     */
    fun setFilletImage(id: Int, imageUrl: String, roundingradius: Int) {
        // RoundedCorners takes its radius in pixels, so a dp size must be converted first.
        Glide.with(context)
            .load(imageUrl)
            .apply(
                RequestOptions.bitmapTransform(RoundedCorners(roundingradius))
                    .placeholder(android.R.mipmap.sym_def_app_icon)
            )
            .into(getImageView(id))
    }
}

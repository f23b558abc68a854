/*
 * Builds one centre-cropped ImageView per picture URL and loads it with Glide. Each view is also
 * the page's key object, so isViewFromObject compares by identity and destroyItem removes that
 * same view. Links are matched to pictures by position and the link list may be shorter: a missing
 * or empty link leaves the page with no click listener.
 */
package com.velnetia.omocam.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.velnetia.omocam.demo.WebViewActivity

/**
 * One page per ad picture; a tap opens the page's link, if it has one, in WebViewActivity.
 */
class AdPagerAdapter(
    private val context: Context,
    private val imgList: List<String>,
    private val urlList: List<String>,
) : PagerAdapter() {

    override fun getCount(): Int = imgList.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(context).load(imgList[position]).into(imageView)
        val url = urlList.getOrNull(position)
        if (!url.isNullOrEmpty()) {
            imageView.setOnClickListener {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("name", "")
                context.startActivity(intent)
            }
        }
        // The pager expects instantiateItem to attach the page to the container itself.
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}

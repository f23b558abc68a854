/*
 * Builds a scrolling list of filter sample cards. onCreate sets the layout, makes the back button
 * close the screen and the other button open PayActivity, then adds one card for each entry in
 * Constant.filterList that has a non-empty desc. createItemView fills each card with the name,
 * icon, description, a row of tag labels and four images that Glide loads with rounded corners and
 * a cross-fade. The views are looked up lazily, so they work only after setContentView has run.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter

class LongSampleActivity : BaseActivity() {
    /**
     * Each lazy lookup runs on first access, which onCreate makes only after setContentView, so
     * the view can be found.
     */
    private val back by lazy {
        findViewById<ImageView>(R.id.long_sample_back)
    }
    private val container by lazy {
        findViewById<LinearLayout>(R.id.long_sample_container)
    }
    private val btn by lazy {
        findViewById<ImageView>(R.id.long_sample_btn)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_long_sample)
        back.setOnClickListener {
            finish()
        }
        btn.setOnClickListener {
            startActivity(Intent(this, PayActivity::class.java))
        }
        // Cards appear in list order. An empty list, or one where every desc is empty, leaves the
        // container with no cards.
        Constant.filterList
                .filter { it.desc.isNotEmpty() }
                .forEach {
                    createItemView(it)
                }
    }

    private fun createItemView(filter: Filter) {
        // The container is passed as the parent so the card's layout params resolve, but
        // attachToRoot is false, so the card is added by hand at the end of this method.
        val view = LayoutInflater.from(this).inflate(R.layout.item_long_sample, container, false)
        view.findViewById<TextView>(R.id.long_sample_name).text = filter.name
        view.findViewById<ImageView>(R.id.long_sample_icon).setImageResource(filter.icon)
        view.findViewById<TextView>(R.id.long_sample_desc).text = filter.desc
        val categoryContainer = view.findViewById<LinearLayout>(R.id.long_sample_category)
        // This clears any children the item layout declares, so only the generated tags remain.
        categoryContainer.removeAllViews()
        filter.category.forEach {
            val linearLayout = LinearLayout(this)
            val textView = TextView(this)
            textView.background =
                    AppCompatResources.getDrawable(this, R.drawable.type_bg)
            // A category "warm", for example, is shown as "#warm".
            textView.text = "#$it"
            textView.textSize = 9f
            // Padding and margin are raw pixel values, not dp, so their visible size depends on
            // screen density.
            textView.setPadding(20, 7, 20, 7)
            textView.setTextColor(Color.WHITE)
            linearLayout.addView(textView)
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.rightMargin = 20
            linearLayout.layoutParams = layoutParams
            categoryContainer.addView(linearLayout)
        }

        // One rounded-corner transform, with the radius read in pixels, is shared by all four
        // image loads.
        val cornerRadius = resources.getDimensionPixelSize(R.dimen.image_corner_radius)
        val options = RequestOptions().transform(
                RoundedCorners(cornerRadius)
        )

        // Each load runs asynchronously, so the images can appear after the card is already shown.
        Glide.with(this)
                .load(filter.image1)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById(R.id.long_sample_img1))
        Glide.with(this)
                .load(filter.image2)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById(R.id.long_sample_img2))
        Glide.with(this)
                .load(filter.image3)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById(R.id.long_sample_img3))
        Glide.with(this)
                .load(filter.image4)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view.findViewById(R.id.long_sample_img4))

        container.addView(view)
    }
}

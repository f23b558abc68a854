/*
 * Shows one filter's detail screen: four filtered sample images, each layered over its unfiltered
 * original, plus name, icons, keyword tags and a description, all filled by refreshView from the
 * current filter. onCreate reads the filter, an optional filter list and a show_top flag from the
 * intent, wires clicks, a fling detector and press-to-compare touch handling, then calls
 * refreshView once. The left and right controls, or a horizontal fling that clicks them, step
 * through filterList with wraparound, replace filter and call refreshView again. The action button
 * returns the filter and its list index as an OK result, or opens PayActivity while the filter is
 * locked.
 */
package com.velnetia.omocam.demo

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil

class FilterDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Cached from SPUtil.isVip and only updated when refreshView runs, so onClick decides on the
     * value read at the last refresh.
     */
    private var isVip = false

    /**
     * The filter on screen, replaced by the left and right handlers. If the intent had no "filter"
     * extra it stays null, every load gets a null model and the button shows the locked state.
     */
    private var filter: Filter? = null
    /**
     * Optional; positions are found with indexOf, so equality of Filter decides lookups, and a
     * current filter not in the list disables navigation.
     */
    private var filterList: List<Filter>? = null


    /**
     * Each lookup is cached on first access, so none of these may be read before setContentView in
     * onCreate, or the lazy value would hold whatever findViewById returned then.
     */
    private val detail_bg_image by lazy { findViewById<ImageView>(R.id.detail_bg_image) }
    private val image1 by lazy { findViewById<ImageView>(R.id.detail_image_1) }
    private val image2 by lazy { findViewById<ImageView>(R.id.detail_image_2) }
    private val image3 by lazy { findViewById<ImageView>(R.id.detail_image_3) }
    private val image4 by lazy { findViewById<ImageView>(R.id.detail_image_4) }
    /**
     * Originals sit under the filtered images; their origin frames stay hidden until each original
     * has loaded.
     */
    private val image1Ori by lazy { findViewById<ImageView>(R.id.detail_image_1_ori) }
    private val image2Ori by lazy { findViewById<ImageView>(R.id.detail_image_2_ori) }
    private val image3Ori by lazy { findViewById<ImageView>(R.id.detail_image_3_ori) }
    private val image4Ori by lazy { findViewById<ImageView>(R.id.detail_image_4_ori) }
    private val name by lazy { findViewById<TextView>(R.id.detail_name) }
    private val icon by lazy { findViewById<ImageView>(R.id.detail_icon) }
    private val keyword by lazy { findViewById<LinearLayout>(R.id.detail_keyword) }
    private val desc by lazy { findViewById<TextView>(R.id.detail_desc) }
    private val back by lazy { findViewById<ImageView>(R.id.detail_back) }
    private val btn by lazy { findViewById<LinearLayout>(R.id.detail_btn) }
    private val btnName by lazy { findViewById<TextView>(R.id.detail_btn_name) }
    private val btnIcon by lazy { findViewById<ImageView>(R.id.detail_btn_icon) }
    private val scroll by lazy { findViewById<NestedScrollView>(R.id.detail_scroll) }
    private val bg by lazy { findViewById<LinearLayout>(R.id.detail_bg) }

    /**
     * Previous/next controls and the top icon; hidden unless the intent sets show_top.
     */
    private val left by lazy { findViewById<FrameLayout>(R.id.detail_left) }
    private val right by lazy { findViewById<FrameLayout>(R.id.detail_right) }
    private val iconTop by lazy { findViewById<ImageView>(R.id.detail_icon_top) }

    private val origin1 by lazy { findViewById<FrameLayout>(R.id.detail_origin_1) }
    private val origin2 by lazy { findViewById<FrameLayout>(R.id.detail_origin_2) }
    private val origin3 by lazy { findViewById<FrameLayout>(R.id.detail_origin_3) }
    private val origin4 by lazy { findViewById<FrameLayout>(R.id.detail_origin_4) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_detail)
        filter = intent.getParcelableExtra("filter")
        filterList = intent.getParcelableArrayListExtra("filter_list")
        // Defaults to false, so callers must opt in to the top controls.
        val showTop = intent.getBooleanExtra("show_top", false)
        if (!showTop) {
            listOf(left, right, iconTop).forEach {
                it.visibility = View.GONE
            }
        }
        scroll.viewTreeObserver.addOnScrollChangedListener {
            // Fades the background as the content scrolls: at scrollY 0 the alpha stays 1;
            // scrolled by one full view height gives 0.75, so bg.alpha becomes 0.25.
            val alpha = (scroll.scrollY.toFloat() / scroll.height) * 0.75f
            bg.alpha = 1 - alpha
        }
        back.setOnClickListener(this)
        btn.setOnClickListener(this)
        left.setOnClickListener(this)
        right.setOnClickListener(this)

        // Assigned here before any touch can reach the scroll listener below, which needs the
        // lateinit field to be set.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Without the starting event there is no distance to measure, so the fling is
                // ignored.
                if (e1 == null) return false
                val xDiff = e2.x - e1.x
                val yDiff = e2.y - e1.y
                // Only mostly horizontal flings count. Example: from x=300 to x=150 with a 40 px
                // vertical change and velocityX -800 gives xDiff -150, which passes both 100
                // thresholds and, being negative, clicks right for the next filter.
                if (Math.abs(xDiff) > Math.abs(yDiff)) {
                    if (Math.abs(xDiff) > 100 && Math.abs(velocityX) > 100) {
                        if (xDiff > 0) {
                            left.performClick()
                        } else {
                            right.performClick()
                        }
                        return true
                    }
                }
                return false
            }
        })
        // Returning false lets NestedScrollView still handle the event and scroll; the detector
        // only observes.
        scroll.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            false
        }
        // While an original is pressed, the filtered image above it is hidden
        val touchListener = View.OnTouchListener { view, event ->
            when (event.action) {
                // Consuming DOWN is what makes the view deliver the matching UP or CANCEL here.
                MotionEvent.ACTION_DOWN -> {
                    when (view.id) {
                        R.id.detail_origin_1 -> image1.visibility = View.GONE
                        R.id.detail_origin_2 -> image2.visibility = View.GONE
                        R.id.detail_origin_3 -> image3.visibility = View.GONE
                        R.id.detail_origin_4 -> image4.visibility = View.GONE
                    }
                    true
                }
                // CANCEL is handled too, so the filtered image is shown again when the gesture is
                // taken away instead of ending normally.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when (view.id) {
                        R.id.detail_origin_1 -> image1.visibility = View.VISIBLE
                        R.id.detail_origin_2 -> image2.visibility = View.VISIBLE
                        R.id.detail_origin_3 -> image3.visibility = View.VISIBLE
                        R.id.detail_origin_4 -> image4.visibility = View.VISIBLE
                    }
                    true
                }
                else -> false
            }
        }
        origin1.setOnTouchListener(touchListener)
        origin2.setOnTouchListener(touchListener)
        origin3.setOnTouchListener(touchListener)
        origin4.setOnTouchListener(touchListener)


        refreshView()
    }

    /**
     * Set in onCreate before the scroll touch listener can use it.
     */
    private lateinit var gestureDetector: GestureDetector

    /**
     * Rebuilds the whole screen from filter; runs from onCreate and after each left or right step,
     * so every step must reset state left by the previous filter.
     */
    private fun refreshView() {
        // Re-read on every refresh, so navigation also picks up a changed VIP status.
        isVip = SPUtil.isVip
        // Locked when the user isn't VIP and vip is true or null, or filter itself is null; only
        // an explicit false unlocks. The same test drives the icon below.
        btnName.text = if (!isVip && filter?.vip != false) "立即解锁相机" else "使用"
        btnIcon.visibility = if (!isVip && filter?.vip != false) View.VISIBLE else View.GONE
        // Hidden before the new loads start so a frame shown for the previous filter doesn't stay
        // visible when this filter's original fails.
        origin1.visibility = View.GONE
        origin2.visibility = View.GONE
        origin3.visibility = View.GONE
        origin4.visibility = View.GONE
        // The four filtered images use the same rounded-corner request (12 px radius) with a
        // cross-fade.
        Glide.with(this)
            .load(filter?.image1)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image1)
        Glide.with(this)
            .load(filter?.image2)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image2)
        Glide.with(this)
            .load(filter?.image3)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image3)
        Glide.with(this)
            .load(filter?.image4)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image4)
        // The original loads carry a listener so each compare frame appears only after its image
        // has arrived.
        Glide.with(this)
            .load(filter?.image1Ori)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable?> {
                // Returning false leaves failure handling to Glide; the frame simply stays hidden.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                // Returning false lets Glide still put the drawable into image1Ori after the frame
                // is made visible.
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Shown only on success, so pressing to compare is possible only where an
                    // original exists.
                    origin1.visibility = View.VISIBLE
                    return false
                }

            })
            .into(image1Ori)
        Glide.with(this)
            .load(filter?.image2Ori)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    origin2.visibility = View.VISIBLE
                    return false
                }

            })
            .into(image2Ori)
        Glide.with(this)
            .load(filter?.image3Ori)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    origin3.visibility = View.VISIBLE
                    return false
                }

            })
            .into(image3Ori)
        Glide.with(this)
            .load(filter?.image4Ori)
            .apply(RequestOptions().fitCenter().transform(RoundedCorners(12)))
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    origin4.visibility = View.VISIBLE
                    return false
                }

            })
            .into(image4Ori)
        // Takes null when filter is null, which empties the text.
        name.text = filter?.name
        // The background reuses the fourth filtered image, center-cropped to fill the view.
        Glide.with(this)
            .load(filter?.image4)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(detail_bg_image)
        // The same icon is loaded into both the body and top icon views.
        Glide.with(this)
            .load(filter?.icon)
            .fitCenter()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(icon)
        Glide.with(this)
            .load(filter?.icon)
            .fitCenter()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(iconTop)
        // Cleared first so tags from the previous filter don't accumulate after navigation.
        keyword.removeAllViews()
        filter?.keyword?.forEach {
            // Each tag is wrapped in its own container whose 20 px right margin spaces the tags;
            // padding and margin are raw pixels.
            val container = LinearLayout(this)
            val textView = TextView(this)
            textView.background = AppCompatResources.getDrawable(this, R.drawable.type_bg)
            // Each keyword is shown with a "#" prefix.
            textView.text = "#$it"
            textView.textSize = 12f
            textView.setPadding(20, 7, 20, 7)
            textView.setTextColor(Color.WHITE)
            container.addView(textView)
            container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    rightMargin = 20
                }
            keyword.addView(container)
        }
        // A null or empty desc clears the text the previous filter left.
        desc.text = filter?.desc
    }

    /**
     * Handles back, the action button and the two navigation controls; fling gestures arrive here
     * through performClick.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.detail_back -> {
                finish()
            }

            R.id.detail_btn -> {
                // The inverse of the locked test in refreshView, using the cached isVip from the
                // last refresh.
                if (isVip || filter?.vip == false) {
                    val data = Intent()
                    data.putExtra("filter", filter)
                    // The index comes from indexOf, so it is -1 when the filter isn't in the list.
                    data.putExtra("index", filterList?.indexOf(filter))
                    setResult(Activity.RESULT_OK, data)
                    finish()
                } else {
                    // The detail screen stays open behind PayActivity; the button keeps its locked
                    // state until refreshView runs again.
                    startActivity(Intent(this, PayActivity::class.java))
                }
            }

            R.id.detail_left -> {
                filterList?.let {
                    // A filter missing from the list yields -1 and leaves the screen unchanged.
                    val index = it.indexOf(filter)
                    if (index != -1 && it.isNotEmpty()) {
                        // Wraps backwards: in a list of 3, index 0 goes to 2, index 2 goes to 1.
                        filter = it[if (index == 0) it.lastIndex else index - 1]
                        refreshView()
                    }
                }
            }

            R.id.detail_right -> {
                filterList?.let {
                    val index = it.indexOf(filter)
                    if (index != -1 && it.isNotEmpty()) {
                        // Wraps forwards: in a list of 3, index 2 goes to 0, index 0 goes to 1.
                        filter = it[if (index == it.lastIndex) 0 else index + 1]
                        refreshView()
                    }
                }
            }
        }
    }
}

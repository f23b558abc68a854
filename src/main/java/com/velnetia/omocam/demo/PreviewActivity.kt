/*
 * Shows picked photos or videos in a swipeable pager with the chosen camera filter applied, and
 * saves them through a dialog. Setup in onCreate picks the starting filter, sets the static LUT
 * bitmap, builds a MultiFilter with the filter's five preset values and hands a GPUImage version
 * of it to the pager adapter. Images are decoded, downsampled, filtered and optionally timestamped
 * off the main thread. Videos only pass their paths, with the filter applied by the adapter. A
 * filter picked from the tab strip or returned by another activity, or a timestamp change, reruns
 * the same load-then-setDataList sequence.
 */
package com.velnetia.omocam.demo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filters.GaussBlur2Filter
import com.otaliastudios.cameraview.filters.GaussBlurFilter
import com.otaliastudios.cameraview.filters.LutFilter
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.adapter.BitmapPagerAdapter
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.entity.FilterProvider
import com.velnetia.omocam.entity.filterProviderMap
import com.velnetia.omocam.utils.FilterConverter
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.LutEncryptUtil
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.MediaSavingDialog
import com.velnetia.omocam.view.ScrollLayoutManager
import com.velnetia.omocam.view.timestamp.Timestamp
import io.github.tellerel.MediaData
import io.github.tellerel.PreviewAbstract
import io.github.tellerel.SelectedAdapter
import io.github.tellerel.Utils
import io.github.tellerel.ui.ClickHelper
import io.github.tellerel.ui.PreviewViewPager
import java.util.Date
import jp.co.cyberagent.android.gpuimage.GPUImage
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreviewActivity : BaseActivity(), PreviewAbstract {
    /**
     * Holds either filtered Bitmaps or video path strings, one slot per media item, and is
     * replaced as a whole on each load.
     */
    lateinit var dataList: Array<Any?>
    /**
     * Slots stay null where decoding failed, so the save dialog and onDestroy see gaps rather than
     * a shorter array.
     */
    private lateinit var previewBitmapList: Array<Bitmap?>
    private lateinit var videoPathList: Array<String>
    lateinit var vpAdapter: BitmapPagerAdapter

    /**
     * Derived on every read from currentFilterIdx, so changing the index is enough to switch the
     * active filter.
     */
    private val currentCamera: Filter
        get() = Constant.filterList[currentFilterIdx]

    /**
     * The !! throws if filterProviderMap has no entry under the current filter's name.
     */
    private val currentFilterProvider: FilterProvider
        get() = filterProviderMap[currentCamera.name]!!

    /**
     * Five lists whose positions match the tab positions used in onTabSelected, with entries whose
     * shoucang flag is set moved to the front.
     */
    private lateinit var filters: MutableList<List<Filter>>
    private var currentFilterIdx = 0
    lateinit var filterAdapter: BaseRecyclerViewAdapter<Filter>
    /**
     * Rebuilt from the provider whenever the filter changes. The same instance is then converted
     * for gpuImage, for the pager adapter and for saving video.
     */
    var multiFilter: MultiFilter = MultiFilter()
    private lateinit var gpuImage: GPUImage
    lateinit var viewPager: PreviewViewPager
    private lateinit var selectedAdapter: SelectedAdapter
    private lateinit var timestampBtn: ImageView
    private lateinit var useIv: ImageView
    lateinit var selectedRv: RecyclerView
    lateinit var filterRv: RecyclerView
    private lateinit var leftIv: FrameLayout
    private lateinit var rightIv: FrameLayout
    /**
     * A pixel count, 16,777,216, used as the upper bound when choosing inSampleSize.
     */
    private val MAX_BITMAP_SIZE = 1024 * 1024 * 16
    private lateinit var closeLayout: LinearLayout

    companion object {
        /**
         * Read in onCreate; left as the default empty list, no pages or thumbnails are built.
         */
        var mediaDataList: List<MediaData> = ArrayList()
        var mediaType = MediaData.MEDIA_TYPE_IMAGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        // The whole batch takes the first item's media type; with an empty list the previous
        // static value stays in force.
        val state = mediaDataList.isNotEmpty()
        if (state) {
            mediaType = mediaDataList[0].mediaType
        }
        // These are static switches, so they also stay on for any other code that uses these blur
        // filters after this screen.
        GaussBlurFilter.enable = true
        GaussBlur2Filter.enable = true
        previewBitmapList = arrayOfNulls(mediaDataList.size)
        videoPathList = Array(mediaDataList.size) { "" }
        // Starts empty so the pager shows nothing until the first background load hands over real
        // data.
        dataList = arrayOf()

        filters = mutableListOf()
        filters.add(Constant.filterList)
        filters.add(Constant.filterList.filter { it.type.contains("富士") })
        filters.add(Constant.filterList.filter { it.type.contains("梦核") })
        filters.add(Constant.filterList.filter { it.type.contains("古早") })
        filters.add(Constant.filterList.filter { it.type.contains("冷白皮") })
        //设置收藏
        val collects = SPUtil.shoucangList
        for (i in collects) {
            val filter = Constant.filterList.firstOrNull { it.name == i }
            filter?.shoucang = true
        }
        for ((i, list) in filters.withIndex()) {
            // partition keeps relative order, so [A, B*, C, D*] with B and D marked becomes [B, D,
            // A, C].
            val (collect, noCollect) = list.partition { it.shoucang }
            filters[i] = collect + noCollect
        }

        currentFilterIdx = Constant.filterList.indexOfFirst { it.name == SPUtil.lastFilter }
        // A non-VIP user whose saved filter is VIP-only falls back to the first non-VIP entry of
        // the reordered full list.
        if (!SPUtil.isVip && currentCamera.vip) {
            currentFilterIdx = filters[0].indexOfFirst { !it.vip }
        }

        // If no LUT bitmap is returned, LutFilter.bitmap keeps whatever was set before.
        val bitmap = LutEncryptUtil.loadLutBitmap(this, currentCamera.lutName)
        bitmap?.let { LutFilter.bitmap = it }
        // The provider's base filter is tuned with the selected filter's stored values before it
        // is converted, so gpuImage renders the preset as saved.
        multiFilter = currentFilterProvider.filter
        currentFilterProvider.zaodianChanged(multiFilter, currentCamera.zaodianValue)
        currentFilterProvider.rouguangChanged(multiFilter, currentCamera.rouguangValue)
        currentFilterProvider.sesanChanged(multiFilter, currentCamera.sesanValue)
        currentFilterProvider.anjiaoChanged(multiFilter, currentCamera.anjiaoValue)
        currentFilterProvider.sewenChanged(multiFilter, currentCamera.sewenValue)
        gpuImage = GPUImage(context)
        gpuImage.setFilter(FilterConverter.convert(multiFilter))

        initView()
        // Decoding and filtering run on IO. The adapter is only touched on Main, and not after
        // onDestroy, which cancels lifecycleScope.
        lifecycleScope.launch(Dispatchers.IO) {
            loadDataList()
            withContext(Dispatchers.Main) {
                vpAdapter.setDataList(dataList, FilterConverter.convert(multiFilter))
            }
        }
    }

    private fun initView() {
        closeLayout = findViewById(R.id.activity_preview_back_iv)
        timestampBtn = findViewById(R.id.activity_preview_timestamp_btn)
        useIv = findViewById(R.id.activity_preview_use)
        ClickHelper.listen(closeLayout) {
            finish()
        }

        //隐藏时间戳
        if (!SPUtil.addTimestamp) {
            timestampBtn.visibility = View.GONE
        }
        ClickHelper.listen(timestampBtn) {
            // Captured before the dialog opens so the callback can tell whether the style or the
            // per-session flag actually changed, and skip a full reload otherwise.
            val currentStyle = Timestamp.currentStyle
            val tempAddTimestamp = Timestamp.tempAddTimestamp
            Timestamp.showDialog(this, true) {
                // 时间戳设置有变化时重新生成预览
                if (currentStyle != Timestamp.currentStyle || tempAddTimestamp != Timestamp.tempAddTimestamp) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        loadDataList()
                        withContext(Dispatchers.Main) {
                            vpAdapter.setDataList(dataList, FilterConverter.convert(multiFilter))
                        }
                    }
                }
            }
        }
        ClickHelper.listen(useIv) {
            // Images are saved from the already filtered preview bitmaps, while videos get the raw
            // media plus multiFilter so filtering happens during saving.
            if (mediaType == MediaData.MEDIA_TYPE_IMAGE) {
                MediaSavingDialog.image(
                    previewBitmapList,
                    currentCamera.name,
                    this
                ) { finish() }
            }
            if (mediaType == MediaData.MEDIA_TYPE_VIDEO) {
                MediaSavingDialog.video(
                    mediaDataList,
                    currentCamera.name,
                    multiFilter,
                    this
                ) { finish() }
            }
        }
        leftIv = findViewById(R.id.activity_preview_left)
        rightIv = findViewById(R.id.activity_preview_right)
        // For video the arrow buttons are lifted by 45dp at the bottom.
        if (mediaType == MediaData.MEDIA_TYPE_VIDEO) {
            val lp = leftIv.layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(0, 0, 0, Utils.dp2px(45f))
            leftIv.layoutParams = lp
            val lp2 = rightIv.layoutParams as ViewGroup.MarginLayoutParams
            lp2.setMargins(0, 0, 0, Utils.dp2px(45f))
            rightIv.layoutParams = lp2
        }
        leftIv.setOnClickListener {
            // Bounds checks stop paging past the ends. With three items, right is ignored at index
            // 2 and left at index 0.
            if (viewPager.currentItem == 0) return@setOnClickListener
            viewPager.setCurrentItem(viewPager.currentItem - 1, true)
        }
        rightIv.setOnClickListener {
            if (viewPager.currentItem == mediaDataList.size - 1) return@setOnClickListener
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }

        vpAdapter = BitmapPagerAdapter(dataList, FilterConverter.convert(multiFilter))
        viewPager = findViewById(R.id.activity_preview_view_pager)
        viewPager.adapter = vpAdapter
        // Keeps two pages on each side of the current one alive, so nearby pages are not rebuilt
        // when swiping back.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // onPageScrolled fires many times during a drag, so the thumbnail strip is
                // refreshed continuously while swiping.
                selectedAdapter.refreshUI()
            }

            override fun onPageSelected(position: Int) {
                selectedAdapter.refreshUI()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // This activity is passed in as the PreviewAbstract, which answers selectedItem and
        // getCurrentMedia below.
        selectedAdapter = SelectedAdapter(this, mediaDataList)
        // Stable ids must be set before the adapter is attached, as done two steps later.
        selectedAdapter.setHasStableIds(true)
        selectedRv = findViewById(
            if (mediaType == MediaData.MEDIA_TYPE_IMAGE)
                R.id.activity_preview_selected_rv_image
            else
                R.id.activity_preview_selected_rv_video
        )
        selectedRv.visibility = View.VISIBLE
        selectedRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        selectedRv.addItemDecoration(SelectedItemDecoration())
        selectedRv.adapter = selectedAdapter

        // Runs when requestLauncher receives RESULT_OK. A missing "index" extra arrives as -1 and
        // is ignored, as is a missing filter.
        activityResultCb = { filter, index ->
            if (filter != null && index != null && index != -1) {
                LutEncryptUtil.loadLutBitmap(this@PreviewActivity, filter.lutName)
                    ?.let { LutFilter.bitmap = it }
                // The returned Filter is looked up in Constant.filterList by equality, and that
                // index then drives currentCamera and currentFilterProvider.
                currentFilterIdx = Constant.filterList.indexOf(filter)
                // Same rebuild order as onCreate: set the LUT, take the provider filter, apply the
                // five preset values, then give the converted filter to gpuImage before reloading.
                multiFilter = currentFilterProvider.filter
                currentFilterProvider.zaodianChanged(multiFilter, currentCamera.zaodianValue)
                currentFilterProvider.rouguangChanged(multiFilter, currentCamera.rouguangValue)
                currentFilterProvider.sesanChanged(multiFilter, currentCamera.sesanValue)
                currentFilterProvider.anjiaoChanged(multiFilter, currentCamera.anjiaoValue)
                currentFilterProvider.sewenChanged(multiFilter, currentCamera.sewenValue)
                gpuImage.setFilter(FilterConverter.convert(multiFilter))
                lifecycleScope.launch(Dispatchers.IO) {
                    // 用新滤镜重新生成预览
                    loadDataList()
                    withContext(Dispatchers.Main) {
                        vpAdapter.setDataList(dataList, FilterConverter.convert(multiFilter))
                    }
                }
            }
        }
        // Starts on the full, reordered list that matches tab 0.
        filterAdapter = PreviewFilterAdapter(this, filters[0])
        filterRv = findViewById(R.id.activity_preview_filter_rv)
        val layoutManager = ScrollLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        filterRv.layoutManager = layoutManager
        filterRv.adapter = filterAdapter
        val tabLayout = findViewById<TabLayout>(R.id.activity_preview_filter_tab)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to list 0. The adapter is reused and only its data is
                // swapped.
                filterRv.adapter = filterAdapter.apply {
                    this.setData(filters[tab?.position ?: 0])
                    this.notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // Posted so it runs after layout, when the tab views exist. Child 0 of the TabLayout is
        // taken as the strip holding the tab views.
        tabLayout.post {
            // 拿到tabLayout的mTabStrip
            val linearLayout = tabLayout.getChildAt(0) as ViewGroup
            val tabView = linearLayout.getChildAt(4)
            val layoutParams = tabView.layoutParams
            // A width of 100 px becomes 130. The layout constants -1 and -2 come back unchanged,
            // because toInt truncates -1.3 and -2.6 toward zero.
            layoutParams.width = (layoutParams.width * 1.3).toInt()
            tabView.layoutParams = layoutParams
        }
    }


    private var activityResultCb: ((filter: Filter?, index: Int?) -> Unit)? = null
    /**
     * Registered in a field initializer, so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    val requestLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val filter: Filter? = it.data?.getParcelableExtra("filter")
                // getIntExtra defaults to -1, which the callback treats as no selection.
                activityResultCb?.invoke(filter, it.data?.getIntExtra("index", -1))
            }
        }

    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.slide_in_from_right, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.slide_out_to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the bitmaps of the latest load are recycled here. The video adapter is not
        // released, only detached from the pager.
        previewBitmapList.forEach { it?.recycle() }
        if (mediaType == MediaData.MEDIA_TYPE_IMAGE)
            vpAdapter.release()
        viewPager.adapter = null
    }

    // One load at a time: a filter or timestamp change waits for the load already running.
    @Synchronized
    fun loadDataList() {
        // Each branch replaces dataList, which the callers then read on Main.
        if (mediaType == MediaData.MEDIA_TYPE_IMAGE) {
            loadBitmaps()
        }
        if (mediaType == MediaData.MEDIA_TYPE_VIDEO) {
            loadVideoPaths()
        }
    }

    private fun loadBitmaps() {
        // Bitmaps from the previous run stay on screen until the adapter is handed the new ones,
        // and the adapter recycles them then.
        previewBitmapList = arrayOfNulls(mediaDataList.size)
        for (i in mediaDataList.indices) {
            val bitmap = try {
                val options = BitmapFactory.Options()

                // 计算合适的缩放比例
                if (mediaDataList[i].height * mediaDataList[i].width > MAX_BITMAP_SIZE) {
                    // 8000×6000 is 48,000,000 pixels. 48,000,000 / 16,777,216 ≈ 2.86, its square
                    // root ≈ 1.69, and ceil gives 2, so the decode is 4000×3000. BitmapFactory
                    // rounds non-power-of-two sample sizes down.
                    options.inSampleSize = ceil(sqrt(
                        (mediaDataList[i].height * mediaDataList[i].width).toDouble() / MAX_BITMAP_SIZE
                    )).toInt()
                }

                // 加载缩放后的图片
                this@PreviewActivity.contentResolver
                    .openInputStream(mediaDataList[i].properUri)?.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream, null, options)
                    }
            } catch (e: Throwable) {
                Logger.e("PreviewActivity", "loadBitmaps: ${e.message}", e)
                // Any failure, including a missing stream or an undecodable image, leaves that
                // slot null and moves on to the next item.
                continue
            } ?: continue

            // Produces a new bitmap, so the decoded source can be recycled once the filtered copy
            // and timestamp are done.
            val filteredBitmap = gpuImage.getBitmapWithFilterApplied(bitmap)
            // 打上时间戳
            if (SPUtil.addTimestamp && Timestamp.tempAddTimestamp) {
                Timestamp.drawOnBitmap(
                    filteredBitmap,
                    this,
                    Date(mediaDataList[i].modifiedTime * 1000)
                )
            }
            previewBitmapList[i] = filteredBitmap
            bitmap.recycle()
        }

        // Copied into an Array<Any?> so the same adapter can take bitmaps or strings, keeping null
        // slots aligned with mediaDataList.
        dataList = previewBitmapList.toList().toTypedArray()
    }

    private fun loadVideoPaths() {
        // No decoding is done for video; the adapter receives the paths and the converted filter
        // separately.
        videoPathList = Array(mediaDataList.size) { mediaDataList[it].path }
        dataList = videoPathList.toList().toTypedArray()
    }

    /**
     * Supplies the PreviewAbstract context for SelectedAdapter.
     */
    override fun getContext(): Context {
        return this
    }

    override fun selectedItem(item: MediaData) {
        // 执行页面跳转
        viewPager.setCurrentItem(mediaDataList.indexOf(item), true)
    }

    override fun getCurrentMedia(): MediaData {
        // Pager positions and mediaDataList indices line up because every load builds exactly one
        // slot per media item.
        return mediaDataList[viewPager.currentItem]
    }

}

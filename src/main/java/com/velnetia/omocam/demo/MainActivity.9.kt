package com.velnetia.omocam.demo

import android.content.Intent
import android.media.MediaPlayer
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filters.LutFilter
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.entity.EffectItem
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.LutEncryptUtil
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.ScrollLayoutManager
import io.github.tellerel.Utils
import java.io.IOException

/**
 * Camera
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    companion object

    private var activityResultCb: ((Filter?, Int?) -> Unit)? = null
    private lateinit var rv_filter: RecyclerView
    private lateinit var rv_effect: RecyclerView
    internal lateinit var adp_effect: BaseRecyclerViewAdapter<EffectItem>
    private lateinit var adp_filter: BaseRecyclerViewAdapter<Filter>
    private lateinit var dialog: BottomSheetDialog
    private lateinit var filters: MutableList<MutableList<Filter>>
    private lateinit var requestLauncher: ActivityResultLauncher<Intent>
    private lateinit var camera: CameraView
    private var multiFilter: MultiFilter = MultiFilter()

    private var skipProgressCb = false
    private var baoguangAuto = false
    private var zaodianAuto = false
    private var rouguangAuto = false
    private var sesanAuto = false
    private var anjiaoAuto = false
    private var sewenAuto = false





    @Throws(IOException::class)
    private fun playCameraShutterSound() {
        // MediaPlayer.create can return null, and then no sound plays.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.take_sound)?.apply {
                isLooping = false
            }
        }
        // A stopped player must be prepared again before it can restart, so a shutter still
        // sounding is rewound this way; prepare can throw IOException.
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
                it.prepare()
            }
            it.start()
        }
        // The player is released after each completed playback and nulled, so the next shot
        // creates a fresh one.
        mediaPlayer?.setOnCompletionListener {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private var mediaPlayer: MediaPlayer? = null


    private fun createBottomSheetDialog() {
        dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_filter, null)
        val imgFilterBtn = sheetView.findViewById<ImageView>(R.id.select_filter_cur_img)
        imgFilterBtn.background = AppCompatResources.getDrawable(
            this,
            currentFilter.icon
        )
        sheetView.findViewById<LinearLayout>(R.id.select_filter_cur_ll).setOnClickListener {
            val intent = Intent(this@MainActivity, FilterDetailActivity::class.java).apply {
                // The cast selects the Parcelable overload of putExtra.
                putExtra("filter", currentFilter as Parcelable)
                putParcelableArrayListExtra(
                    "filter_list",
                    ArrayList(adp_filter.data)
                )
                putExtra("show_top", true)
            }
            requestLauncher.launch(intent)
        }
        // Holds a callback bound to this sheet's filter button, so a result returned from the
        // detail screen can update it.
        activityResultCb = {filter, index ->
            createBottomSheetDialogUpdate(this, imgFilterBtn, filter, index)
        }

        rv_filter = sheetView.findViewById(R.id.rv_filter)
        rv_filter.layoutManager = ScrollLayoutManager(this).apply {
            orientation = RecyclerView.HORIZONTAL
        }

        adp_filter = filterAdapter(this, imgFilterBtn, mutableListOf())
        rv_filter.adapter = adp_filter

        val tabFilterEffect = sheetView.findViewById<TabLayout>(R.id.select_filter_tab)
        tabFilterEffect.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                rv_filter.adapter = adp_filter.apply {
                    // The tab position indexes filters; a null tab falls back to the first group.
                    setData(filters[tab?.position ?: 0])
                    notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // 将第5个标签加宽1.3倍
        tabFilterEffect.post {
            // Posted so it runs after layout, once the tab views exist; child 0 is the container
            // that holds the tabs.
            val tabView = tabFilterEffect.getChildAt(0) as ViewGroup

            val tabs = tabView.getChildAt(4)

            val layoutParams = tabs.layoutParams

            layoutParams.width = (layoutParams.width * 1.3).toInt()

            tabs.layoutParams = layoutParams
        }


        rv_effect = sheetView.findViewById(R.id.rv_effect)
        rv_effect.layoutManager = ScrollLayoutManager(this).apply {
            orientation = RecyclerView.HORIZONTAL
        }

        adp_effect = effectAdapter(this, mutableListOf())
        rv_effect.adapter = adp_effect
        dialog.setContentView(sheetView)
        dialog.setOnShowListener {
            // Removes the dim behind the sheet so the camera preview stays fully visible.
            dialog.window?.setDimAmount(0f)
        }
        // The sheet view exists only after setContentView, and the !! throws if it is missing.
        val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        BottomSheetBehavior.from(bottomSheet).apply {
            // Opens 420dp high and cannot be dragged to another height.
            peekHeight = Utils.dp2px(420f)
            isDraggable = false
        }
    }

    private fun createBottomSheetDialogUpdate(self: MainActivity, imgFilterBtn: ImageView, filter: Filter?, index: Int?) {
        // Runs only when a filter and a real index come back; a null or -1 index leaves the
        // current filter and all controls unchanged.
        if (filter != null && index != null && index != -1) {
            LutEncryptUtil.loadLutBitmap(this@MainActivity, filter.lutName)?.also {
                LutFilter.setBitmap(it)
            }

            self.currentFilter = filter
            self.selectFilterImg.background = AppCompatResources.getDrawable(
                self,
                filter.icon
            )
            // The provider's filter replaces multiFilter before the calls below adjust it, and the
            // same instance is later handed to the camera.
            self.multiFilter = self.currentFilterProvider.filter
            // Exposure is the filter's value times 4.86, so a value of 1.0 sets an exposure
            // correction of 4.86.
            self.camera.exposureCorrection = self.currentFilter.baoguangValue * 4.86f
            self.currentFilterProvider.zaodianChanged(
                self.multiFilter,
                self.currentFilter.zaodianValue
            )
            self.currentFilterProvider.rouguangChanged(
                self.multiFilter,
                self.currentFilter.rouguangValue
            )
            self.currentFilterProvider.sesanChanged(
                self.multiFilter,
                self.currentFilter.sesanValue
            )
            self.currentFilterProvider.anjiaoChanged(
                self.multiFilter,
                self.currentFilter.anjiaoValue
            )
            self.currentFilterProvider.sewenChanged(
                self.multiFilter,
                self.currentFilter.sewenValue
            )
            // 默认为全部自动
            self.baoguangAuto = true
            self.zaodianAuto = true
            self.rouguangAuto = true
            self.sesanAuto = true
            self.anjiaoAuto = true
            self.sewenAuto = true
            // Shows the closed reset icon when the current value equals the filter's default, and
            // the open icon otherwise.
            self.baoguang_manual.setImageResource(
                if (self.currentFilter.baoguangValue == self.currentFilter.baoguang) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.zaodian_manual.setImageResource(
                if (self.currentFilter.zaodianValue == self.currentFilter.zaodian) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.rouguang_manual.setImageResource(
                if (self.currentFilter.rouguangValue == self.currentFilter.rouguang) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.sesan_manual.setImageResource(
                if (self.currentFilter.sesanValue == self.currentFilter.sesan) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.anjiao_manual.setImageResource(
                if (self.currentFilter.anjiaoValue == self.currentFilter.anjiao) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.sewen_manual.setImageResource(
                if (self.currentFilter.sewenValue == self.currentFilter.sewen) R.drawable.reset_close
                else R.drawable.reset_open
            )
            // Only these four settings have a dot, shown only when the value differs from its
            // default.
            self.rouguang_dot.visibility =
                if (self.currentFilter.rouguangValue == self.currentFilter.rouguang) View.INVISIBLE else View.VISIBLE
            self.sesan_dot.visibility =
                if (self.currentFilter.sesanValue == self.currentFilter.sesan) View.INVISIBLE else View.VISIBLE
            self.anjiao_dot.visibility =
                if (self.currentFilter.anjiaoValue == self.currentFilter.anjiao) View.INVISIBLE else View.VISIBLE
            self.sewen_dot.visibility =
                if (self.currentFilter.sewenValue == self.currentFilter.sewen) View.INVISIBLE else View.VISIBLE
            // Raised only while the seek bars are set from the filter below, and lowered right
            // after.
            self.skipProgressCb = true
            // Each value is scaled to its bar's integer range and truncated: baoguangValue 0.5
            // gives 5, zaodianValue 0.25 gives 25.
            self.baoguang_seek.progress = (filter.baoguangValue * 10).toInt()
            self.zaodian_seek.progress = (filter.zaodianValue * 100).toInt()
            self.rouguang_seek.progress = (filter.rouguangValue * 10).toInt()
            // Saturation uses a factor of 333.33, so 0.3 gives 99.999, which truncates to 99
            // rather than 100.
            self.sesan_seek.progress = (filter.sesanValue * 333.33f).toInt()
            self.anjiao_seek.progress = (filter.anjiaoValue * 10).toInt()
            self.sewen_seek.progress = (filter.sewenValue * 10).toInt()
            self.skipProgressCb = false
            camera.setFilter(multiFilter)

            // Saves the filter name as the last one used.
            SPUtil.lastFilter = filter.name

            adp_filter.notifyDataSetChanged()
            imgFilterBtn.background = AppCompatResources.getDrawable(
                this,
                filter.icon
            )
            rv_filter.smoothScrollToPosition(index)

            runOnUiThread {
                self.showFadeText(
                    if (filter.keyword.size > 1) "${filter.keyword[0]}·${filter.keyword[1]}" else filter.keyword[0],
                    "",
                    "",
                    0
                )
            }
        }
    }
}

/*
 * Shows a purchase screen with three plans (permanent, year, month), an auto-scrolling row of VIP
 * filters and a pay button. Each plan's product key and amount sit at the same index of type_list
 * and amount_list. onCreate may swap the permanent entry for a lower one, and initData later
 * overwrites the year and month entries from the server's price list. Tapping a plan sets current,
 * which the pay button uses to pick the key and amount for PayUtils.pay; a user who is not logged
 * in gets the login dialog instead. A main-looper handler drives the scroll and is cleared in
 * onDestroy.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.adapter.BaseViewHolder
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.entity.Price
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.utils.PayUtils
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.LoginDialog
import com.velnetia.omocam.view.LoopingLayoutManager
import kotlinx.coroutines.launch

class PayActivity : BaseActivity(), View.OnClickListener {
    /**
     * Index into type_list and amount_list of the chosen plan; it stays 0, the permanent plan,
     * until another plan is tapped.
     */
    private var current = 0
    private val rv: RecyclerView by lazy {
        findViewById(R.id.pay_filter_rv)
    }
    private val permanent: ImageView by lazy {
        findViewById(R.id.pay_permanent)
    }
    private val year: ImageView by lazy {
        findViewById(R.id.pay_year)
    }
    private val month: ImageView by lazy {
        findViewById(R.id.pay_month)
    }
    private val privacy: TextView by lazy {
        findViewById(R.id.pay_privacy)
    }
    private val protocol: TextView by lazy {
        findViewById(R.id.pay_protocol)
    }
    private val payBtn: LinearLayout by lazy {
        findViewById(R.id.pay_btn)
    }
    private val payPrice: TextView by lazy {
        findViewById(R.id.pay_price)
    }
    private val back: ImageView by lazy {
        findViewById(R.id.pay_back)
    }
    /**
     * Nullable because body?.result may be null; in that case the ?. chains in initData skip the
     * updates and the year and month defaults stay.
     */
    private var priceList: List<Price>? = ArrayList()
    private var filterList: List<Filter> = ArrayList()
    /**
     * Parallel to amount_list: index 0 is permanent, 1 is year and 2 is month. The list is mutable
     * so onCreate and initData can replace entries.
     */
    private val type_list = arrayListOf("permanent1", "year1", "month1")
    /**
     * Amounts are strings in hundredths: "6800" is shown as ￥68.00 and is passed unchanged to
     * PayUtils.pay.
     */
    private val amount_list = arrayListOf("6800", "3800", "2800")
    /**
     * Nullable so onDestroy can drop it; every use goes through ?., so nothing is posted after
     * that.
     */
    var handler: Handler? = Handler(Looper.getMainLooper())

    companion object {
        const val SDK_PAY_FLAG = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        // From 10 on, the permanent plan switches to the "permanent2" key at 4800. The label is
        // set directly because no plan tap has happened yet to compute it.
        if (SPUtil.takeTimes >= 10) {
            permanent.setImageResource(R.drawable.pay_permanent48)
            type_list[0] = "permanent2"
            amount_list[0] = "4800"
            payPrice.text = "￥48.00"
        }

        // Only VIP filters feed the scrolling row. This must run before initView, which hands
        // filterList to the adapter.
        filterList = Constant.filterList.filter { it.vip }
        initView()
        initData()
    }

    private fun initData() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the request is cancelled with the activity. A
            // non-successful response leaves the built-in keys and amounts.
            val response = ApiService.createService(this@PayActivity)
                .getPrice("Bearer ${SPUtil.token}")
            if (response.isSuccessful) {
                val body = response.body()
                priceList = body?.result
                // Keeps only entries that are not iOS products and have region CN.
                priceList = priceList?.filter { !it.is_ios_product && it.region == "CN"}
                // Position 2 fills the year slot and position 3 fills the month slot; firstOrNull
                // takes the first match if several share a position. The permanent slot is never
                // replaced from the server. The price is scaled by 100 to match the hundredths in
                // amount_list. payPrice is not refreshed here, so a new amount appears at the next
                // plan tap.
                priceList?.firstOrNull { it.position == 2 }?.run {
                    type_list[1] = this.android_key
                    amount_list[1] = (this.price * 100).toString()
                }
                priceList?.firstOrNull { it.position == 3 }?.run {
                    type_list[2] = this.android_key
                    amount_list[2] = (this.price * 100).toString()
                }
            }
        }
    }

    override fun onDestroy() {
        // Pending scroll runnables are removed first; the handler is then nulled so a runnable
        // already running cannot repost itself.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        super.onDestroy()
    }

    private fun initView() {
        permanent.setOnClickListener(this)
        year.setOnClickListener(this)
        month.setOnClickListener(this)
        privacy.setOnClickListener(this)
        protocol.setOnClickListener(this)
        payBtn.setOnClickListener(this)
        back.setOnClickListener(this)
        var manager = LoopingLayoutManager(this)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        rv.layoutManager = manager

        // The adapter receives filterList as it stands after the VIP filter in onCreate.
        rv.adapter = object : BaseRecyclerViewAdapter<Filter>(this,
            filterList, R.layout.item_pay_filter) {
            // Reports Int.MAX_VALUE items so the endless auto-scroll never runs out of positions;
            // none while no filter is VIP, since binding wraps the index by the list's size.
            override fun getItemCount(): Int = if (filterList.isEmpty()) 0 else Int.MAX_VALUE

            override fun convert(holder: BaseViewHolder, t: Filter, index: Int) {
                holder.setText(R.id.item_pay_filter_text, t.name)
                Glide.with(this@PayActivity)
                    .load(t.image1)
                    .centerCrop()
                    .into(holder.getImageView(R.id.item_pay_filter_image))
            }

        }
        // Started after the adapter is set, so the first scrollBy has items to move.
        startScroll(rv)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.pay_permanent -> {
                current = 0
                // Integer division drops the hundredths, so "3800" becomes 38 and is shown as
                // "￥38.00".
                payPrice.text = "￥${amount_list[current].toInt() / 100}.00"
                // Exactly one of the three plan images gets the selected background.
                permanent.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_selected, null)
                year.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_unselected, null)
                month.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_unselected, null)
            }
            R.id.pay_year -> {
                current = 1
                payPrice.text = "￥${amount_list[current].toInt() / 100}.00"
                permanent.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_unselected, null)
                year.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_selected, null)
                month.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_unselected, null)
            }
            R.id.pay_month -> {
                current = 2
                payPrice.text = "￥${amount_list[current].toInt() / 100}.00"
                permanent.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_unselected, null)
                year.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_unselected, null)
                month.background = ResourcesCompat.getDrawable(resources, R.drawable.pay_selected, null)
            }
            R.id.pay_back -> finish()
            R.id.pay_protocol -> {
                // The protocol and privacy rows both open WebViewActivity, passing the page
                // address as "url" and the title as "name".
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", "https://app.example/agreement");
                intent.putExtra("name", "用户协议");
                startActivity(intent)
            }
            R.id.pay_privacy -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", "https://app.example/privacy");
                intent.putExtra("name", "隐私政策");
                startActivity(intent)
            }
            R.id.pay_btn -> {
                // Payment starts only for a logged-in user, using the key and amount at index
                // current.
                if (SPUtil.isLogin) {
                    Toast.makeText(this, "正在跳转至支付宝...", Toast.LENGTH_SHORT).show()
                    // Runs in lifecycleScope, so it is cancelled if the activity is destroyed
                    // first.
                    lifecycleScope.launch {
                        PayUtils.pay(
                            this@PayActivity,
                            type_list[current],
                            amount_list[current]
                        )
                    }
                } else {
                    // Logging in does not start payment; the user has to tap again afterwards. The
                    // first lambda sets isLogin, and the second reads the member's expiry from the
                    // response.
                    LoginDialog.show(this, { SPUtil.isLogin = true }) { response ->
                        if (response.isSuccessful) {
                            val member = response.body()?.result
                            // A missing member or a missing expiry counts as 0.
                            val expire = member?.memberExpire ?: 0L
                            // Only a positive expiry is stored, so a missing one leaves the saved
                            // value in place.
                            if (expire > 0) {
                                SPUtil.vipExpireTime = expire
                            }
                            // memberExpire is compared in seconds. With an expiry of 0 the test
                            // fails and isVip is cleared. An expiry still in the future closes the
                            // screen, since there is nothing to buy.
                            if (System.currentTimeMillis() / 1000 < expire) {
                                SPUtil.isVip = true
                                Toast.makeText(this, "您已经是VIP用户，无需重复购买", Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                SPUtil.isVip = false
                            }
                        }
                    }
                }
            }
        }
    }

    // Keeps scrolling the list, switching direction after a full width in either direction.
    private fun startScroll(recyclerView: RecyclerView) {
        // Pixels moved on each tick; ticks come every 20 ms.
        val speed = 3
        val runnable = object : Runnable {
            var scrollDistance = speed
            var forward = true
            override fun run() {
                if (forward) {
                    // Compares the current step with the view's width, not a running total of the
                    // distance scrolled.
                    if (scrollDistance >= recyclerView.width) {
                        scrollDistance = speed
                        forward = !forward
                    }
                } else {
                    if (scrollDistance <= -recyclerView.width) {
                        scrollDistance = -speed
                        forward = !forward
                    }
                }
                // Depends on the adapter's Int.MAX_VALUE count so that there is always content to
                // scroll into.
                recyclerView.scrollBy(scrollDistance, 0)
                // Reposts itself every 20 ms until onDestroy clears the handler.
                handler?.postDelayed(this, 20)
            }
        }
        handler?.post(runnable)
    }
}

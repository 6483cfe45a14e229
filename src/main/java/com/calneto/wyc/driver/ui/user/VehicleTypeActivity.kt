/*
 * Lets the driver pick a vehicle by brand and then model, and returns the choice to the caller.
 * Brands fetched from common/modelList are sorted into mCarBrands, which the brand adapter, the
 * sticky initial-letter headers and the side index bar all read by position. Tapping a brand
 * stores its name and id, copies its models into mCarBrandSubs and opens the end drawer that lists
 * them; closing the drawer clears the brand highlight. Tapping a model returns both ids and a
 * combined name with RESULT_OK and finishes.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.utils.defaultScheduler
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CarBrand
import com.calneto.wyc.driver.models.CarModel
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.BatchTypeAdapter
import com.calneto.wyc.driver.ui.user.adapter.CarBrandAdapter
import com.calneto.wyc.driver.views.SuspendDecoration
import com.calneto.wyc.driver.views.WaveSideBar
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.sp

class VehicleTypeActivity : TitleActivity() {

    private val mRvBrand by lazy { find<RecyclerView>(R.id.rv_brand) }
    private val mRvType by lazy { find<RecyclerView>(R.id.rv_type) }
    private val mDlRoot by lazy { find<DrawerLayout>(R.id.dl_root) }
    private val mSideBar by lazy { find<WaveSideBar>(R.id.side_bar) }

    /**
     * Filled in place and never reassigned, because the adapter was built on this same list
     * instance.
     */
    val mCarBrands = ArrayList<CarBrand>()
    /**
     * Same in-place rule as mCarBrands; getModelList rebuilds it for each tapped brand.
     */
    private val mCarBrandSubs = ArrayList<CarModel>()
    val mCarBrandAdapter = CarBrandAdapter(mCarBrands)
    private val mBatchTypeAdapter = BatchTypeAdapter(mCarBrandSubs)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_type)
        initView()
    }


    private fun initView() {
        setTitle("选择车型")
        initRecyclerView()
        mDlRoot.setScrimColor(Color.TRANSPARENT)
        // Locked closed so users cannot swipe the model drawer open; openDrawer in getModelList
        // still opens it from code.
        mDlRoot.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mDlRoot.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                mCarBrandAdapter.cancelSelect()
            }
        })
        mSideBar.setOnSelectIndexItemListener(object : WaveSideBar.OnSelectIndexItemListener {
            override fun onSelectIndexItem(index: String) {
                // The first brand whose initial equals the tapped letter is scrolled to the top.
                // If no brand has that initial, the list does not move.
                for (i in 0 until mCarBrands.size) {
                    val initial = mCarBrands[i].initial
                    if (initial == index) {
                        val layoutManager = mRvBrand.layoutManager as LinearLayoutManager
                        layoutManager.scrollToPositionWithOffset(i, 0)
                        return
                    }
                }
            }
        })

        showDialog()
        Api.get().get("common/modelList")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CarBrand>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(t: ArrayList<CarBrand>?, msg: String?) {
                        // A null body leaves the current brands untouched.
                        t?.let {
                            mCarBrands.clear()
                            mCarBrands.addAll(t)
                            // Sorting uses CarBrand's own ordering. The sticky headers only group
                            // correctly if brands with the same initial end up next to each other.
                            mCarBrands.sort()
                            mCarBrandAdapter.notifyDataSetChanged()
                        }
                    }
                })
    }

    private var brandName: String = ""
    private var brandId: String = ""
    private fun initRecyclerView() {
        val suspendDecoration = object : SuspendDecoration() {
            override fun isSameGroup(priorGroupId: Int, nowGroupId: Int): Boolean {
                // Adjacent positions share one header exactly when their initials match, e.g. two
                // brands starting with B sit under a single B title.
                return mCarBrands[priorGroupId].initial == mCarBrands[nowGroupId].initial
            }

            override fun showTitle(position: Int): String {
                return mCarBrands[position].initial
            }

        }
        suspendDecoration.setTitleHeight(dip(30))
                .setTitleSize(sp(14))
                .setTitleGravity(1)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                .setTextColor(ContextCompat.getColor(this, R.color.color_99))
                .setTextOffsetX(dip(16))


        //品牌列表
        mRvBrand.layoutManager = LinearLayoutManager(this)
        mRvBrand.adapter = mCarBrandAdapter
        mRvBrand.addItemDecoration(suspendDecoration)

        //车型列表
        mRvType.layoutManager = LinearLayoutManager(this)
        mRvType.adapter = mBatchTypeAdapter

        mCarBrandAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(v: View?, pos: Int) {
                // The previous highlight is cleared before this row is refreshed with payload
                // true.
                mCarBrandAdapter.cancelSelect()
                mCarBrandAdapter.notifyItemChanged(pos, true)
                val carBrandBean = mCarBrands[pos]
                // A null name or id is stored as an empty string.
                brandName = carBrandBean.name ?: ""
                brandId = carBrandBean.id ?: ""


                getModelList(carBrandBean)
            }
        })
        mBatchTypeAdapter.setOnItemClickListener { _, i ->
            val intent = Intent()
            // id carries the brand id and id2 carries the model id as text. name joins brand and
            // model with a space, so brand X and model Y give "X Y".
            intent.putExtra("id", brandId)
            intent.putExtra("id2", mCarBrandSubs[i].modelId.toString())
            intent.putExtra("name", brandName + " " + mCarBrandSubs[i].modelName)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun getModelList(carBrand: CarBrand) {
        // The previous brand's models are replaced. If this brand has no model list, the drawer
        // still opens and shows an empty list.
        mCarBrandSubs.clear()
        carBrand.modelList?.let { mCarBrandSubs.addAll(it) }
        mBatchTypeAdapter.notifyDataSetChanged()
        mDlRoot.openDrawer(Gravity.END)

    }
}

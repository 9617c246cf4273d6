/*
 * Shows a wealth summary of income, expense, balance, points and coupons inside a lazily inflated
 * page. loadData fetches from the remote API on an IO thread and checks the return code. On
 * success it caches the payload as JSON and shows it. On any failure it reads the cached JSON
 * back, and if that also fails it shows zeros. The fetch runs at inflation, on pull-to-refresh and
 * on every resume, and each subscription is bound through bindAutoDispose.
 */
package app.blocklist

import app.im.R
import ak.im.module.AKStrException
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.FortuneDetailActivity
import im.ui.view.CustomTextView
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.baoyz.widget.PullRefreshLayout
import com.google.gson.Gson
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.NumberFormat
import model.FortuneData
import model.FortuneResult
import api.WealedgerManager

class FortuneFragment : LazyBaseFragment() {

    /**
     * Stays null until the stub content is inflated, which is why every use goes through a safe
     * call.
     */
    private var emptyView: TextView? = null
    private var refreshLayout: PullRefreshLayout? = null
    private var pointsLayout: View? = null



    override fun getViewStubLayoutResource(): Int = R.layout.fragment_fortune

    override fun onCreateViewAfterViewStubInflated(view: View?) {

        emptyView =  view?.findViewById(R.id.mTVEmpty)
        refreshLayout = view?.findViewById(R.id.pullRefreshLayout)
        pointsLayout = view?.findViewById(R.id.mLLPoints)

        refreshLayout?.setOnRefreshListener { onRefresh() }
        refreshLayout?.setRefreshStyle(4)
        loadData()



        pointsLayout?.setOnClickListener { v -> onPointsClick(v) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadData() {
        WealedgerManager.getWealedgerAPI().obtainFortuneData()
                .map { checkResult(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(
                        { onDataLoaded(it) },
                        { loadCachedData(it) }
                )
    }

    /**
     * Runs inside map on the IO thread. A nonzero returnCode throws AKStrException with the
     * description, which routes the chain to loadCachedData. Otherwise it stores the data as JSON
     * under the same key loadCachedData reads, so the cache always holds the last successful
     * payload.
     */
    private fun checkResult(response: FortuneResult): FortuneResult {
        if (response.returnCode != 0) {
            throw AKStrException(response.description)
        } else {
            AppConfigManager.getInstance().updateSimpleData("78CC74F866BFC94E", Gson().toJson(response.data))
            return response
        }
    }

    private fun onDataLoaded(response: FortuneResult) {
        refreshLayout?.setRefreshing(false)
        val data = response.data
        showSummary(data!!)
    }

    // 网络请求失败时，使用缓存数据
    private fun loadCachedData(e: Throwable) {
        // The getSimpleData argument is evaluated when just is built, on the calling thread, so
        // subscribeOn does not move that read. It takes a list of keys, and the value for the
        // single key is at index 0. If Gson fails to parse that value, the error goes to
        // onCachedDataError.
        Flowable.just(AppConfigManager.getInstance().getSimpleData(arrayListOf("78CC74F866BFC94E")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { Gson().fromJson(it[0], FortuneData::class.java) }
                .`as`(bindAutoDispose())
                .subscribe(
                        { onCachedDataLoaded(it) },
                        { onCachedDataError(it) }
                )
    }

    private fun onCachedDataLoaded(fortuneData: FortuneData) {
        refreshLayout?.setRefreshing(false)
        showSummary(fortuneData)
    }

    private fun onCachedDataError(e: Throwable) {
        refreshLayout?.setRefreshing(false)
        // Both the network and the cache failed, so all five fields show zero instead of leaving
        // old values on screen.
        showSummary(FortuneData(0.0, 0.0, 0.0, 0.0, 0.0))
    }

    private fun onRefresh() {
        loadData()
    }

    private fun onPointsClick(v: View) {
        startActivity(Intent(activity, FortuneDetailActivity::class.java))
    }

    /**
     * Each view is looked up again on every call. If the fragment has no view, or the stub is not
     * yet inflated, each line does nothing.
     */
    private fun showSummary(fortuneData: FortuneData) {
        view?.findViewById<CustomTextView>(R.id.incomeTV)?.text = formatMoney(fortuneData.income)
        view?.findViewById<CustomTextView>(R.id.expenseTV)?.text = formatMoney(fortuneData.expend)
        view?.findViewById<CustomTextView>(R.id.totalTV)?.text = formatMoney(fortuneData.balance)
        view?.findViewById<CustomTextView>(R.id.pointsTV)?.text =  ResourceUtils.getString(mContext,R.string.x_yuan,fortuneData.integral)
        view?.findViewById<CustomTextView>(R.id.couponTV)?.text = ResourceUtils.getString(mContext,R.string.x_yuan,fortuneData.coupon)
    }

    /**
     * This formats the amount as a locale number with the locale currency's fraction digits and
     * no currency symbol. For example, 1234.5 becomes "1,234.50".
     */
    private fun formatMoney(d: Double): String {
        // Only the currency's fraction digits are copied onto a plain number format, and rounding
        // stays at the default HALF_EVEN. For example, with a zero-digit currency, 1234.5 becomes
        // "1,234".
        val currency = NumberFormat.getCurrencyInstance()
        val number = NumberFormat.getNumberInstance()
        number.minimumFractionDigits = currency.minimumFractionDigits
        number.maximumFractionDigits = currency.maximumFractionDigits
        val custom = number.format(d)
        return custom
    }

    override fun onResume() {
        super.onResume()
        // Results that arrive before the stub is inflated find no views and change nothing.
        loadData()
    }

}

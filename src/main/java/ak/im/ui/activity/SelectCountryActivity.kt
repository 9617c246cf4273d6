/*
 * Shows a searchable, letter-indexed list of countries with their dialing codes and returns the
 * one the user taps to the caller. loadCountries builds CountryModel entries from the app config's
 * country table, optionally limited to the server's allowed regions, and sorts them. onCreate
 * copies that full list into the displayed list. Each search text change then refills the
 * displayed list from the full one. The side bar scrolls the list to a letter's section, and
 * tapping an item puts the name, the number without its plus and the region into the result intent
 * before finishing.
 */
package ak.im.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import app.im.R
import ak.im.module.CountryModel
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.Log
import ak.im.utils.PinyinUtil
import ak.im.utils.ResourceUtils
import ak.application.AKApplication
import im.ui.view.ClearEditText
import im.ui.view.CountryListAdapter
import im.ui.view.CustomTextView
import im.ui.view.SideBar
import views.gone
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import org.jetbrains.anko.dip
import java.util.Comparator
import java.util.concurrent.TimeUnit

class SelectCountryActivity : SwipeBackActivity() {
    /**
     * Full list filled once by loadCountries; search filters against it and never changes it.
     */
    private var countryModels = mutableListOf<CountryModel>()
    /**
     * List the adapter displays; search replaces its contents in place so the adapter keeps seeing
     * the same instance.
     */
    private var countries: MutableList<CountryModel>? = null

    private var comparator: CountryComparator? = null
    private var adapter: CountryListAdapter? = null
    /**
     * Set from the "isLimited" extra; when true, loadCountries drops regions missing from the
     * server's non-empty allow_cc_list.
     */
    var isLimited = false

    inner class CountryComparator : Comparator<CountryModel> {
        override fun compare(o1: CountryModel, o2: CountryModel): Int {
            // Entries whose first letter is "@" go before the others, "#" entries go after them,
            // and the rest are ordered by pinyin.
            return if ("@" == o1.countryNameFirstLetter || "#" == o2.countryNameFirstLetter) {
                -1
            } else if ("#" == o1.countryNameFirstLetter || "@" == o2.countryNameFirstLetter) {
                1
            } else {
                o1.countryNamePinYin.compareTo(o2.countryNamePinYin)
            }
        }
    }

    /**
     * Each item is read as name, dialing number without plus, and region code at indices 0, 1 and
     * 2.
     */
    private fun loadCountries() {
        val countryDataList = AppConfigManager.getInstance().currentLanguageCountryList
        val server = AppConfigManager.getInstance().server
        for (item in countryDataList) {
            val countryName = item[0].trim()
            // For example, a number "86" is stored as "+86"; the item click later strips the plus
            // again.
            val countryNumber = "+" + item[1]
            val countryRegion = item[2]
            // Filtering applies only when limited and the server list is non-null and non-empty;
            // otherwise every region is kept.
            if (isLimited && server != null && server.allow_cc_list != null && !server.allow_cc_list.isEmpty() &&
                    !server.allow_cc_list.contains(countryRegion))
                continue
            val model = CountryModel(countryName, countryNumber, countryRegion)
            model.countryNamePinYin = PinyinUtil.getPingYin(countryName)

            val pingYin = model.countryNamePinYin

            // The uppercased first pinyin letter is what the side bar sections are keyed on; a
            // null pinyin gets "#", which sorts to the end.
            if (null != pingYin) {
                val firstLetter = pingYin.substring(0, 1)
                model.countryNameFirstLetter = firstLetter.toUpperCase()
            } else {
                Log.w(TAG, "check error pin yin:$pingYin")
                model.countryNameFirstLetter = "#"
            }
            countryModels.add(model)
        }
        // Same ordering as CountryComparator, applied once after all entries are added.
        countryModels.sortWith(Comparator { o1, o2 ->
            if ("@" == o1.countryNameFirstLetter || "#" == o2.countryNameFirstLetter) {
                -1
            } else if ("#" == o1.countryNameFirstLetter || "@" == o2.countryNameFirstLetter) {
                1
            } else {
                o1.countryNamePinYin.compareTo(o2.countryNamePinYin)
            }
        })
    }

    var selectIndex = -1
    var selectName = ""
    var tempCode = ""
    var tempName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.country_selector_activity)
        // The side bar shows the currently touched letter in alphabeticTxt.
        findViewById<SideBar>(R.id.sidebar).setTextView(findViewById<CustomTextView>(R.id.alphabeticTxt))

        findViewById<RelativeLayout>(R.id.ll_search).setOnClickListener {
            findViewById<ClearEditText>(R.id.search_text).requestFocus()
            val ary = getSystemService(Context.INPUT_METHOD_SERVICE)as InputMethodManager
            ary.showSoftInput(findViewById<ClearEditText>(R.id.search_text), 0)
        }
        tempCode = intent.getStringExtra("tempCode") ?: ""
        tempName = intent.getStringExtra("tempName") ?: ""
        isLimited = intent.getBooleanExtra("isLimited", false)
        // loadCountries reads the server config, so without one the screen closes before any list
        // is built.
        if (AppConfigManager.getInstance().server == null) {
            finish()
            return
        }
        val search = findViewById<ClearEditText>(R.id.search_text)
        search.hint = ResourceUtils.getString(search.context, R.string.search)
        // Turns the search field on one second after creation, on the main thread.
        clickDispoable = Flowable.timer(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { search.isEnabled = true }
        // throttleLast passes only the latest text in each 300 ms window; bindAutoDispose ties the
        // subscription to the activity lifecycle.
        RxTextView.afterTextChangeEvents(search)
                .throttleLast(300, TimeUnit.MILLISECONDS).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe {
                    // Matching is case-insensitive against name, pinyin or number; an empty key
                    // matches every entry, because contains("") is true, which restores the full
                    // list.
                    val attentionKey = it.view().text.toString().trim().toLowerCase()
                    val series = ArrayList<CountryModel>()
                    for (countryModel in countryModels) {
                        if (countryModel.countryName.toLowerCase().contains(attentionKey)
                                || countryModel.countryNamePinYin.toLowerCase().contains(attentionKey)
                                || countryModel.countryNumber.toLowerCase().contains(attentionKey)) {
                            series.add(countryModel)
                        }
                    }
                    // Events that arrive before countries is assigned below are dropped.
                    countries?.let { sts ->
                        sts.clear()
                        sts += series
                        adapter?.notifyDataSetChanged()
                    }
                }
        findViewById<View>(R.id.tv_title_back).setOnClickListener {
            finish()
        }
        // Must run before countries is copied from countryModels, because the copy is a snapshot.
        loadCountries()
        comparator = CountryComparator()
        countries = countryModels.toMutableList()
        // An empty tempCode falls back to the configured country code.
        val code = if (tempCode.isNullOrEmpty())
            AppConfigManager.getInstance().countryCode
        else
            tempCode
        // When no name was passed, code "1" with region US or CA takes the configured name;
        // otherwise the name comes from the getCountryDate lookup.
        val name = if (tempName.isNullOrEmpty()) {
            val strings = AKApplication.getCountryDate(code)
            if (code == "1" && (("US" == AppConfigManager.getInstance().countryRegion)
                            || "CA" == AppConfigManager.getInstance().countryRegion))
                AppConfigManager.getInstance().countryName
            else {
                // use the looked-up name unless a configured name exists and the code differs from the looked-up one
                if (AppConfigManager.getInstance().countryName.isNullOrEmpty()
                        || code == strings[1])
                    strings[0]
                else
                    AppConfigManager.getInstance().countryName
            }
        } else
            tempName
        findViewById<CustomTextView>(R.id.selectedCountryName).text = name
        findViewById<CustomTextView>(R.id.selectedCountryCode).text = "+$code"

        // The adapter holds the countries instance, so clearing it, refilling it and calling
        // notifyDataSetChanged refreshes the list.
        adapter = CountryListAdapter(context, countries, "")

        findViewById<ListView>(R.id.countryList).adapter = adapter

        val iv1 = findViewById<ImageView>(R.id.iv_1)
        if (iv1.layoutParams is RelativeLayout.LayoutParams) {
            val lp = iv1.layoutParams as RelativeLayout.LayoutParams
            lp.leftMargin = iv1.resources.getDimensionPixelSize(R.dimen.search_bar_iv_ml2)
        }
        // Anchors the search field to the left with a 20dp start margin, replacing the hidden iv_1
        // icon.
        val slp = findViewById<ClearEditText>(R.id.search_text).layoutParams
                as RelativeLayout.LayoutParams
        slp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        slp.marginStart = dip(20)
        findViewById<ClearEditText>(R.id.search_text).layoutParams = slp
        findViewById<ImageView>(R.id.iv_1).gone()
        findViewById<SideBar>(R.id.sidebar).setOnTouchingLetterChangedListener {
            // The section is the letter's first character; -1 means no entry starts with it, so
            // the list stays where it is.
            val position = adapter!!.getPositionForSection(it[0])
            if (position != -1) {
                findViewById<ListView>(R.id.countryList).setSelection(position)
            }

        }
        findViewById<ListView>(R.id.countryList).setOnItemClickListener { _, _, position, _ ->
            val code = countries!![position].countryNumber
            val countryName = countries!![position].countryName
            Log.d(TAG, countries!![position].toString())
            val intent = Intent()
            intent.putExtra("countryName", countryName)
            // countryNumber is only added when the name has more than one character; substring(1)
            // turns "+86" into "86".
            if (countryName.length > 1) {
                val countryNumberResult = code.substring(1)
                intent.putExtra("countryNumber", countryNumberResult)
            }
            intent.putExtra("countryRegion", countries!![position].region)
            // The caller receives countryName, countryNumber and countryRegion with RESULT_OK.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    companion object {
        private const val TAG = "SelectCountryActivity"
    }
}

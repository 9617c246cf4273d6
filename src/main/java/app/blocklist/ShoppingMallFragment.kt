/*
 * Shows the in-app store page in a WebView inside a pull-to-refresh layout. After the view stub is
 * inflated, and again on each pull, loadStore adds the access-token header and loads the store URL
 * from AppConfigManager. The page-finished callback then stops the refresh spinner.
 */
package app.blocklist

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.baoyz.widget.PullRefreshLayout
import kotlinx.android.synthetic.main.fragment_shopping_mall.*

class ShoppingMallFragment: LazyBaseFragment(){

    var mEmptyView: TextView?=null
    var mPullRefresh: PullRefreshLayout? = null


    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_shopping_mall
    }

    private fun onRefresh(fragment: ShoppingMallFragment){
        fragment.loadStore()
    }


    override fun onCreateViewAfterViewStubInflated(containerView: View?) {
        mEmptyView = containerView?.findViewById<TextView>(R.id.mTVEmpty)
        mPullRefresh = containerView?.findViewById<PullRefreshLayout>(R.id.pullRefreshLayout)
        mPullRefresh?.setOnRefreshListener{ onRefresh(this) }
        mPullRefresh?.setRefreshStyle(4)
        loadStore()
    }

    private fun loadStore() {
        // webView comes from the synthetic binding of fragment_shopping_mall, so this call needs
        // the inflated layout; the header is added again before every load.
        webView.addHttpHeader("X-Access-Token", AppConfigManager.getInstance().accessToken)
        webView.loadUrl(AppConfigManager.getInstance().yltInteralStoreUrl)

        webView.webViewClient = object :WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mPullRefresh?.setRefreshing(false)
            }
        }
    }

}

/*
 * Shows a paged list of articles in a pull-to-refresh RecyclerView and acts as the view for an
 * ArticlePresenter that setupViews creates. Once the view stub is inflated and a host activity is
 * attached, the list is filled directly from ChannelManager's cached data or loaded through the
 * presenter. The presenter then calls back through initAdapter, addData, setLoadStatus and the
 * dialog methods. Scrolling to the last item requests the next page, while pull-to-refresh or
 * tapping the empty hint calls loadArticles again. The adapter is built once, reused on later
 * refreshes and dropped in onDetach.
 */
package app.blocklist

import app.im.R
import ak.im.module.IMMessage
import ak.im.sdk.manager.ChannelManager
import ak.im.ui.activity.IBaseActivityProvider
import im.ui.view.ArticleAdapter
import ak.im.ui.view.intfer.ArticleListView
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.presenter.impl.ArticlePresenter
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout
import presenter.ArticleListPresenter
import views.ViewUtils

class ArticleListFragment : LazyBaseFragment(), ArticleListView {
    private var recyclerView: RecyclerView? = null
    private var adapter: ArticleAdapter? = null
    private var presenter: ArticleListPresenter? = null
    /**
     * Set in onAttach; setupViews runs only when this is non-null, and the querying dialogs go
     * through it cast to IBaseActivityProvider.
     */
    private var hostActivity: Activity? = null
    private var emptyView: TextView? = null
    var mId:Long = 0
    /**
     * Read from the host intent in setupViews. When it is empty, cached channel data may be shown
     * and the empty hint uses nothing_news; otherwise the presenter always loads and the hint uses
     * nothing_article.
     */
    var mName:String? = null
    var mPurpose:String? = null
    private var refreshLayout: PullRefreshLayout? = null

    /**
     * Appends a further page to the existing adapter, and does nothing if initAdapter has not
     * built one yet.
     */
    override fun addData(articles: java.util.ArrayList<IMMessage.ArticleMsgInfo>) {
        adapter?.addData(articles)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun dismissQueryingDialog() {
        (hostActivity as IBaseActivityProvider).getIBaseActivity().dismissPGDialog()
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_article_list
    }

    /**
     * A non-empty list shows the refresh layout and hides the hint, building the adapter on first
     * use or swapping its data later. A null or empty list shows the hint with an icon and hides
     * the refresh layout.
     */
    override fun initAdapter(list: ArrayList<IMMessage.ArticleMsgInfo>?) {
        Log.i(getTAG(),"init adapter")
        if (list != null && list.size > 0) {
            Log.i(getTAG(),"set pull refresh visible")
            ViewUtils.gone(emptyView)
            ViewUtils.visible(refreshLayout)
            if (adapter == null) {
                adapter = ArticleAdapter(hostActivity, list).apply {
                    setClickListener { onArticleClick(this@ArticleListFragment, it) }
                }
                Log.i(getTAG(),"adapter is  null")

            } else {
                Log.i(getTAG(),"adapter is not null")
                adapter?.refreshData(list)
            }
            // The layout manager and adapter are attached only when missing, so a repeated refresh
            // swaps data in the existing adapter instead of re-attaching it.
            val existingAdapter = recyclerView?.adapter
            val lm = recyclerView?.layoutManager
            if (lm == null) {
                recyclerView?.layoutManager = LinearLayoutManager(activity)
            }
            if (existingAdapter == null) {
                recyclerView?.adapter = adapter
                ViewUtils.visible(recyclerView)
            }
            Log.i(getTAG(),"just check lm and adapter,${lm},${existingAdapter}")
            refreshLayout?.setRefreshing(false)
        } else {
            Log.w(getTAG(),"empty articles")
            val drawable =  mContext.resources.getDrawable(R.drawable.no_any_contacts)
            // Compound drawables are drawn only once bounds are set, so the icon is sized to its
            // minimum dimensions before it is placed above the text.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            emptyView?.setCompoundDrawables(null, drawable, null, null)
            ViewUtils.visible(emptyView)
            if (TextUtils.isEmpty(mName)) {
                emptyView?.text = ResourceUtils.getString(mContext, R.string.nothing_news)
            } else {
                emptyView?.text = ResourceUtils.getString(mContext, R.string.nothing_article)
            }
            ViewUtils.gone(refreshLayout)
        }
    }

    override fun notifyDataSetChanged() {
        adapter?.notifyLoadStatusChanged(2)
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        hostActivity = activity as Activity?
    }

    override fun onCreateViewAfterViewStubInflated(containerView: View?) {
        // setupViews needs the host for the adapter and dialogs, so without it the inflated view
        // is left unpopulated.
        if (hostActivity != null){
            setupViews(containerView)
        } else {
            Log.w(getTAG(),"current host is null")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the adapter makes the next initAdapter after re-attaching build a new one with
        // the new host activity.
        adapter = null
    }

    fun scrollToHead() {
        recyclerView?.smoothScrollToPosition(0)
    }

    override fun setLoadStatus(status: Int) {
        adapter?.notifyLoadStatusChanged(status)
    }

    override fun showQueryingDialog() {
        if (hostActivity == null) {
            Log.w(getTAG(),"host activity is null")
            return
        }
        (hostActivity as IBaseActivityProvider).getIBaseActivity().showPGDialog(null, ResourceUtils.getString(mContext, R.string.querying_pls_wait), true)
    }

    private fun setupViews(root:View?) {
        activity?.intent?.run {
            mName = getStringExtra("12CFF710F2357181")
        }
        refreshLayout = root?.findViewById<PullRefreshLayout>(R.id.pullRefreshLayout)
        refreshLayout?.setRefreshStyle(4)
        refreshLayout?.setOnRefreshListener{  onRefresh(this)}

        recyclerView = root?.findViewById(R.id.rv_approval_list)
        emptyView = root?.findViewById(R.id.empty_hint_tv)
        emptyView?.setOnClickListener{onEmptyClick(this,it)}

        // Load the next page once scrolling stops on the last item
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The cast relies on the LinearLayoutManager that initAdapter installs, and the
                // check below waits until the adapter exists.
                val lm = recyclerView.layoutManager as LinearLayoutManager
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter != null) {
                    val lastVisiblePos = lm.findLastVisibleItemPosition()
                    // Example: with 20 items, stopping with position 19 visible requests the next
                    // page, but stopping at position 18 does not. Each stop at the bottom sends
                    // another request.
                    if (lastVisiblePos == adapter!!.itemCount - 1) {
                        presenter?.loadNextPage()
                    }
                }
            }
        })

        presenter = ArticlePresenter(this, mName)
        val data = ChannelManager.getSingleton().getCacheData()

        // The cache is used only for the unnamed list and only when it holds at least one article;
        // a named list or an empty cache goes to the presenter.
        if (data?.articles != null && data.articles.size>0 && TextUtils.isEmpty(mName))
            {
            initAdapter(data.articles)
            setLoadStatus(2)
        }
        else{
            Log.w(getTAG(),"data is null so load it:${data},name:${mName}")
            if (data!=null){
                Log.w(getTAG(),"data is not null,${data.articles?.size?:0}")
            }
            presenter?.loadArticles()
        }
    }



    private fun onRefresh(fragment: ArticleListFragment){

        fragment.presenter!!.loadArticles()
    }

    private fun onEmptyClick(fragment: ArticleListFragment,view: View){

        fragment.presenter?.loadArticles()
    }

    private fun onArticleClick(fragment: ArticleListFragment,view:View){
        // The clicked row's view tag must hold its ArticleMsgInfo for this cast to succeed.
        GardeRexUtils.startArticleViewActivity(view.tag as IMMessage.ArticleMsgInfo, fragment.activity)
    }
    companion object

}

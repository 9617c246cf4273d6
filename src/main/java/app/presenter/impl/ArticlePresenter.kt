/*
 * Pages a channel's article list from ChannelManager into an ArticleListView. loadArticles fetches
 * the first page and resets the adapter. loadNextPage then appends further pages while the
 * server-reported total is larger than the count already loaded. Both queries run on the IO
 * scheduler and deliver to the main thread, so the observers update the counters and flags there.
 * The loading flag stops a second request from starting while one is still in flight.
 */
package app.presenter.impl

import android.text.TextUtils
import ak.im.sdk.manager.ChannelManager
import ak.im.utils.Log
import rx.RxObserver
import presenter.ArticleListPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ak.im.ui.view.intfer.ArticleListView

class ArticlePresenter(private val mView: ArticleListView, var mName: String?) :
    ArticleListPresenter {
    /**
     * Total reported by the last response, compared with loadedCount to decide whether more pages
     * exist.
     */
    private var totalCount = 0L
    private var loadedCount = 0L
    /**
     * Set while a query is outstanding and cleared by onComplete or onError, so overlapping calls
     * are dropped.
     */
    private var loading = false
    /**
     * Once true, loadNextPage requests nothing until loadArticles clears it again.
     */
    private var loadComplete = false
    override fun loadArticles() {
        if (loading) {
            Log.w(TAG, "loading address book")
            return
        }
        loading = true
        loadComplete = false
        mView.setLoadStatus(1)
        // The dialog is shown only for a named query; onComplete and onError dismiss it.
        if (!TextUtils.isEmpty(mName)) {
            mView.showQueryingDialog()
        }
        ChannelManager.getSingleton().queryArticleList(mName, 1, PAGE_SIZE).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
            RxObserver<ChannelManager.CacheData>() {
            override fun onComplete() {
                loading = false
                mView.dismissQueryingDialog()
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                loading = false
                mView.dismissQueryingDialog()
                Log.w(TAG, "article list load error")
                // without a channel name, fall back to the cached list
                if (TextUtils.isEmpty(mName)) {
                    val it: ChannelManager.CacheData? = ChannelManager.getSingleton().cacheData
                    Log.w(TAG, "error display cache data")
                    if (it != null) {
                        totalCount = it.total
                        loadedCount = it.articles.size.toLong()
                        mView.initAdapter(it.articles)
                        return
                    }
                }
                // Reached for a named query, or when no cache exists, so the adapter is
                // initialised with null.
                mView.initAdapter(null)
            }

            override fun onNext(it: ChannelManager.CacheData) {
                totalCount = it.total
                loadedCount = it.articles.size.toLong()
                mView.initAdapter(it.articles)
                // For example, a total of 15 with 15 articles returned marks the list complete,
                // and so does an empty result with a total of 0.
                if (totalCount == loadedCount) {
                    notifyLoadComplete()
                }
            }
        })
    }

    override fun cancelQuery() {
    }

    override fun loadNextPage() {
        Log.i(TAG, "total count is:$totalCount,current size:$loadedCount")
        // More pages are fetched only while items remain unloaded and completion was not yet
        // signalled; otherwise the else branch signals completion again.
        if (totalCount > loadedCount && !loadComplete) {
            if (loading) {
                Log.w(TAG, "loading next page articles")
                return
            }
            // notifyLoading sets loading before the request, and onComplete or onError clears it.
            notifyLoading()
            // The start argument follows the loaded count: after a first page of 20 articles it is
            // 21. Because onError leaves loadedCount unchanged, a retry asks for the same
            // position.
            ChannelManager.getSingleton().queryArticleList(mName, 1 + loadedCount, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                RxObserver<ChannelManager.CacheData>() {
                override fun onComplete() {
                    loading = false
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    loading = false
                }

                override fun onNext(it: ChannelManager.CacheData) {
                    loadedCount += it.articles.size
                    totalCount = it.total
                    // The >= check means a page that overshoots the total still ends paging; the
                    // completion status is set before the rows are appended.
                    if (loadedCount >= totalCount) {
                        notifyLoadComplete()
                    }
                    mView.addData(it.articles)
                }
            })
        } else {
            Log.w(TAG, "load all articles do not need load more")
            notifyLoadComplete()
        }
    }

    override fun notifyLoadComplete() {
        loadComplete = true
        mView.setLoadStatus(2)
    }

    override fun notifyLoading() {
        loading = true
        mView.setLoadStatus(1)
    }

    private fun init() {}
    override fun destroy() {}
    private val TAG = "IArticleListPresenterImpl"
    private val PAGE_SIZE = 20

    init {
        init()
    }
}

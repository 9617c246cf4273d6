/*
 * Lists the desktop sessions reported by DesktopSessionManager and lets the user sign one out.
 * load runs the query on the io scheduler each time the screen resumes and hands the result to
 * show on the main thread, bound to the lifecycle through bindAutoDispose. show rebuilds two
 * parallel lists: the display rows for DesktopStatusAdapter and the session ids at the same
 * indexes. It closes the screen when no session remains. showDealDialog maps a tapped row back to
 * its id, and signOut reloads the list afterwards whatever the result.
 */
package ak.im.ui.activity

import ak.im.module.OnlineSession
import ak.im.sdk.manager.DesktopSessionManager
import ak.im.ui.activity.settings.ManageOnlineSessionsActivity
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import app.ui.adapter.DesktopStatusAdapter
import com.asim.protobuf.Garderex
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The account's signed-in desktop clients: tapping one offers to sign it out; the link under the
 * list opens the management of all online sessions.
 */
class DeskTopListActivity : SlideBaseActivity() {
    /**
     * Display rows built from the sessions; row i here belongs to sessionIds[i], which
     * showDealDialog relies on.
     */
    private val items = arrayListOf<Garderex.DesktopStatusInfo>()
    /**
     * Runs parallel to items. A missing id is stored as an empty string so the two lists keep the
     * same length and indexes.
     */
    private val sessionIds = arrayListOf<String>()
    private lateinit var adapter: DesktopStatusAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_desk_top_list)
        findViewById<View>(R.id.tv_title_back).setOnClickListener { finish() }
        val list = findViewById<RecyclerView>(R.id.desktop_list)
        list.layoutManager = LinearLayoutManager(this)
        adapter = DesktopStatusAdapter(this, items)
        list.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // A null answer from the manager counts as no sessions, which makes show close the screen.
        Observable.fromCallable { DesktopSessionManager.getInstance().queryOnlineDesktopSessions()?.getmOnlineSessions() ?: emptyList<OnlineSession>() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose<List<OnlineSession>>())
            .subscribe({ sessions -> show(sessions) }, { getIBaseActivity().showToast(ResourceUtils.getString(this, R.string.search_failed)) })
    }

    private fun show(sessions: List<OnlineSession>) {
        items.clear()
        sessionIds.clear()
        for (s in sessions) {
            items.add(Garderex.DesktopStatusInfo.newBuilder().setAppDeviceName(s.devicename ?: "")
                .setPlatformVersion(s.appversion ?: "").build())
            sessionIds.add(s.sessionid ?: "")
        }
        adapter.notifyDataSetChanged()
        // Also reached after the last session is signed out, since signOut always reloads.
        if (items.isEmpty()) finish()
    }

    /** Asks whether to sign the desktop client out, and does so. */
    fun showDealDialog(item: Garderex.DesktopStatusInfo) {
        // The identity comparison finds the exact row object, so two sessions with the same device
        // name and version still map to their own ids. A row that is no longer in the list is
        // ignored.
        val index = items.indexOfFirst { it === item }
        if (index < 0) return
        val sessionId = sessionIds[index]
        val dialog = AKeyDialog(this)
        dialog.setTip(ResourceUtils.getString(this, R.string.whether_delete_desktop_session))
        dialog.setPositiveButton(ResourceUtils.getString(this, R.string.confirm)) {
            dialog.dismiss()
            signOut(sessionId)
        }
        dialog.setNegativeButton(ResourceUtils.getString(this, R.string.cancel)) { dialog.dismiss() }
        dialog.show()
    }

    private fun signOut(sessionId: String) {
        Observable.fromCallable { DesktopSessionManager.getInstance().deleteDesktopSessions(sessionId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose<String>())
            .subscribe({ result ->
                if ("success" != result) getIBaseActivity().showToast(result)
                load()
            }, { load() })
    }

    /** Opens the management of all online sessions. */
    fun toManager() {
        startActivity(Intent(this, ManageOnlineSessionsActivity::class.java))
    }
}

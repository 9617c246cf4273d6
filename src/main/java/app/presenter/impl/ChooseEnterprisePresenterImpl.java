/*
 * Lets the user pick a server to use. queryEnterprise asks AKCDiscoverManager about typed input, a
 * scanned code passed through loadServer, or the trial host from the clickable hint.
 * onQueryResponse then takes one of three paths: it sends a box without a master to
 * BoxTalkActivitedActivity, reports a failure, or stores the server as EnterpriseManager's tmp
 * server and shows it. The tmp server is the state shared across calls. chooseEnterprise saves it
 * and posts EnterpriseChooseEvent, and chooseEnterpriseAgain clears it and shows the select view
 * again.
 */
package app.presenter.impl;

import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.EnterpriseInfo;
import ak.im.module.Server;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.ui.activity.BoxTalkActivitedActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import app.event.EnterpriseChooseEvent;
import app.event.ServerIdEvent;
import app.im.ContextBroadcaster;
import presenter.ChooseEnterprisePresenter;
import view.ChooseEnterpriseView;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.Unit;

/**
 * Looks up the server the user types (through discovery), shows it, and makes it the server in
 * use when the user chooses it.
 */
public class ChooseEnterprisePresenterImpl implements ChooseEnterprisePresenter {
    private static final String TAG = "ChooseEnterprisePresenterImpl";
    /** Looked up afresh, not from the cache. */
    private static final int POLICY_SEARCH = 1;

    private final ChooseEnterpriseView view;

    public ChooseEnterprisePresenterImpl(ChooseEnterpriseView view) {
        this.view = view;
    }

    @Override
    public void init() {
        view.initView();
        view.hideServerInfoView();
        view.displaySelectView();
        // The trial link is offered only when the app config holds a non-empty host.
        if (!TextUtils.isEmpty(trialServer())) {
            view.showTrialServer();
        }
    }

    /** The server the build names in its settings, offered to try. */
    private String trialServer() {
        return AppConfigManager.getInstance().getServerHost();
    }

    @Override
    public SpannableString getTrailServerSpannableString() {
        String hint = ContextBroadcaster.getResource().getString(app.im.R.string.choose_trial_server_hint);
        String link = ContextBroadcaster.getResource().getString(app.im.R.string.choose_trial_server_link);
        // The click span runs from hint.length() + 1 to the end, so only the link part is
        // clickable. For example, hint "Try" and link "demo" give "Try demo", and the span covers
        // 4 to 8.
        SpannableString s = new SpannableString(hint + " " + link);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The host is read again at click time rather than captured when the string was
                // built.
                String trial = trialServer();
                if (!TextUtils.isEmpty(trial)) {
                    queryEnterprise(trial, false);
                }
            }
        }, hint.length() + 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    public void queryEnterprise(String input, boolean fromScan) {
        view.showQueryDialog();
        AKCDiscoverManager.Companion.getInstance().getServer(input, POLICY_SEARCH, response -> {
            // The callback is a Kotlin function type, so it has to return Unit.INSTANCE.
            onQueryResponse(input, fromScan, response);
            return Unit.INSTANCE;
        }, true, false);
    }

    private void onQueryResponse(String input, boolean fromScan, AKCDiscoverGlobal.DiscoverServerResponse response) {
        Server server = response.getServer();
        // The instance is found by the manager's last search key, not by input.
        AKCDiscoverInstance found = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.Companion.getInstance().getLastServerSearchKey());
        // This check comes before the error check below. A box without a master therefore goes to
        // the box screens whatever the error code is.
        if (found != null && "boxnet".equals(found.getNetwork_type()) && found.getBox_master().isEmpty()) {
            // a box without its master: the box screens connect it and check its master first
            EnterpriseManager.getInstance().setTmpServer(server);
            view.dismissQueryDialog();
            view.getIBase().getActivity().startActivity(new Intent(view.getIBase().getContext(), BoxTalkActivitedActivity.class)
                    .putExtra("isScan", fromScan));
            return;
        }
        // An error code of -1 is taken as success. Any other code, or a missing server, is shown
        // as a failure with its description.
        if (response.getError().getCode() != -1 || server == null) {
            Log.w(TAG, "query " + input + " failed: " + response.getError().getCode());
            view.queryEnterpriseFail(response.getError().getDescription());
            return;
        }
        // Keeps what the user typed and whether it came from a scan on the server, before it
        // becomes the tmp server.
        server.setUserInput(input);
        server.setScan(fromScan);
        EnterpriseManager.getInstance().setTmpServer(server);
        // A missing enterprise id is sent as an empty string, so the event never carries null.
        EventBusUtils.sendEvent(new ServerIdEvent(server.getEnterpriseId() == null ? "" : server.getEnterpriseId()));
        view.queryEnterpriseSuccess(EnterpriseManager.getInstance().parseEnterpriseInfo(server));
    }

    /** data is what a scanned code or a link handed over: the server to look up. */
    @Override
    public void loadServer(String data) {
        // TextUtils.isEmpty catches null and "", and the trim check catches input that is only
        // whitespace.
        if (TextUtils.isEmpty(data) || data.trim().isEmpty()) {
            return;
        }
        queryEnterprise(data.trim(), true);
    }

    @Override
    public void chooseEnterprise(boolean byUser) {
        // The server is set by a successful query or by the box path. Without a query first, there
        // is nothing to choose.
        Server server = EnterpriseManager.getInstance().getTmpServer();
        if (server == null) {
            return;
        }
        Log.i(TAG, "server chosen " + server.getEnterpriseId() + (byUser ? " by the user" : ""));
        // The server is saved and its settings applied before EnterpriseManager is told and the
        // event is posted, so listeners see the new config.
        AppConfigManager.getInstance().setAndSaveServerInfo(server);
        AppConfigManager.getInstance().setServerSettings(server.getSettings());
        EnterpriseInfo info = EnterpriseManager.getInstance().parseEnterpriseInfo(server);
        EnterpriseManager.getInstance().chooseEnterprise(info);
        EventBusUtils.sendEvent(new EnterpriseChooseEvent());
    }

    @Override
    public void chooseEnterpriseAgain() {
        // With the tmp server cleared, a chooseEnterprise before the next query returns without
        // doing anything.
        EnterpriseManager.getInstance().setTmpServer(null);
        view.hideServerInfoView();
        view.clearSearchInput();
        view.displaySelectView();
    }
}

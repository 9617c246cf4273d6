/*
 * Builds a floating notice panel for an OtherBoxNotice and shows it in a container, replacing the
 * old views listed. The button texts and actions depend on the notice type. An apply notice opens
 * DealAddBoxActivity with a pending ServerInfo, or a dialog about the M5M base address when box
 * interconnection is off. An accepted notice opens SearchActivity, and a rejected notice opens
 * DealAddBoxActivity with a request ServerInfo. AppConfigManager.currentBoxNotice holds the notice
 * being shown: it is set when the panel is added and cleared by every click that removes the
 * panel.
 */
package ak.im.utils;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.OtherBoxNotice;
import ak.im.module.ServerInfo;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.DealAddBoxActivity;
import ak.im.ui.activity.SearchActivity;
import app.ui.adapter.AddOtherBoxAdapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.asim.protobuf.Garderex;
import com.google.gson.Gson;

import java.util.List;

class NoticeDialogTask implements Runnable {
    final ViewGroup container;
    final Activity activity;
    final OtherBoxNotice notice;
    final List oldViews;

    NoticeDialogTask(ViewGroup container, Activity activity, OtherBoxNotice notice, List oldViews) {
        this.container = container;
        this.activity = activity;
        this.notice = notice;
        this.oldViews = oldViews;
    }

    /**
     * Clears the current notice and removes the panel before branching, so the panel is gone
     * whether the dialog opens or the activity starts.
     */
    private void handleApplyClick(ViewGroup container, View view, Activity activity, final String boxId, String boxName, View clickedView) {
        AppConfigManager.currentBoxNotice = null;
        container.removeView(view);
        if (!AppConfigManager.boxInterconnectEnabled) {
            // runOnUiThread runs the task at once if this is already the UI thread; otherwise it
            // is posted to that thread.
            activity.runOnUiThread(new OpenM5mBaseDialogTask(this, activity));
            return;
        }
        Intent intent;
        ServerInfo info;
        // The server info is serialized to JSON with Gson and passed in the "server_info" extra.
        // The "isfromdialog" extra marks that the request came from this panel.
        info = new ServerInfo(boxId, boxName, true, true, AddOtherBoxAdapter.Companion.getPENDING(), 1, 0);
        String scontent = new Gson().toJson(info);
        intent = new Intent(activity, DealAddBoxActivity.class);
        intent.putExtra("server_info", scontent);
        intent.putExtra("isfromdialog", true);
        activity.startActivity(intent);
    }

    @Override
    public void run() {
        Log.i("lwxview", "acount is " + container.getChildCount());
        // Inflating with a null parent drops the layout root's own parameters, which is why
        // explicit LayoutParams are set further down.
        View newView = activity.getLayoutInflater().inflate(R.layout.float_dialog_layout, null);
        TextView cancel = (TextView) newView.findViewById(R.id.cancel);
        TextView sure = (TextView) newView.findViewById(R.id.sure);
        TextView content = (TextView) newView.findViewById(R.id.content);
        TextView introduce = (TextView) newView.findViewById(R.id.introduce);
        Garderex.NoticeMessage noticeStr = notice.getNotice();
        final String boxId = noticeStr.getServerId();
        // The box id is passed so GardeRexUtils.addColorToStr can color it inside the notice text.
        content.setText(GardeRexUtils.addColorToStr(noticeStr.getNotice(), boxId));
        final String boxName = noticeStr.getContent();
        Log.i(GardeRexUtils.TAG, "lwxcontent is " + boxName);
        // When the content is empty, the introduce view keeps its text from the layout.
        if (!TextUtils.isEmpty(boxName)) {
            introduce.setText(boxName);
        }
        switch (noticeStr.getNoticeType()) {
            case interconnection_apply:
                sure.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.box_content_7));
                cancel.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.box_content_49));
                sure.setOnClickListener((view) -> handleApplyClick(container, newView, activity, boxId, boxName, view));
                break;
            case interconnection_accepted:
                sure.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.box_content_50));
                cancel.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.dismiss));
                sure.setOnClickListener((view) -> {
                    AppConfigManager.currentBoxNotice = null;
                    container.removeView(newView);
                    Intent intent = new Intent(activity, SearchActivity.class);
                    activity.startActivity(intent);
                });
                break;
            case interconnection_rejected:
                sure.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.box_content_53));
                cancel.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.dismiss));
                sure.setOnClickListener((view) -> {
                    AppConfigManager.currentBoxNotice = null;
                    container.removeView(newView);
                    Intent intent1 = new Intent(activity, DealAddBoxActivity.class);
                    ServerInfo info1 = new ServerInfo(boxId, "", false, false, AddOtherBoxAdapter.Companion.getREQUEST(), 1, 0);
                    intent1.putExtra("server_info", new Gson().toJson(info1));
                    activity.startActivity(intent1);

                });
                break;
            // For common_type only the confirm text is set, so the cancel button keeps its layout
            // text. The case then falls into default, which does nothing more.
            case common_type:
                sure.setText(ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.know));
                sure.setOnClickListener((view) -> {
                    AppConfigManager.currentBoxNotice = null;
                    container.removeView(newView);
                });
            default:
                break;
        }
        // Every notice type gets the same cancel action: clear the current notice and remove the
        // panel.
        cancel.setOnClickListener((view) -> {
            AppConfigManager.currentBoxNotice = null;
            container.removeView(newView);
        });
        // The panel spans the container's width and is 130 dp high, converted to pixels by
        // DensityUtil.dip2px.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(130));
        newView.setLayoutParams(params);
        newView.setTag("dialog_tag");
        // The raw list is cast to View elements, so every entry must be a View. Removing the old
        // panels first leaves only the new one in the container.
        for (View view : (List<View>) this.oldViews) {
            container.removeView(view);
        }
        // The notice is recorded as current just before the panel is added.
        AppConfigManager.currentBoxNotice = notice;
        container.addView(newView);
        Log.i("lwxview", "count is " + container.getChildCount());
    }
}

/*
 * Shows a custom chooser dialog that lists apps from an OpenFileAdapter and opens a file URI with
 * the chosen one. The caller sets the adapter, MIME type and URI, then calls show. The first show
 * builds and displays the dialog through DialogHolder, and later calls only redisplay that same
 * dialog. The selection lives in the adapter: a first tap on an app selects it, and either a
 * second tap on that app or the Always and Only once buttons launch it through GardeRexUtils and
 * dismiss the dialog.
 */
package im.ui.view;

import app.im.R;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.Log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

public class OpenFileDialog {
    private Context context;
    private OpenFileAdapter appAdapter;
    private Uri fileUri;
    private String mimeType;
    private AlertDialog dialog;
    /**
     * Set to true after the first show, so the dialog and its content view are built only once.
     */
    private boolean shown = false;
    String TAG = "OpenFileDialog";
    DialogHolder dialogHolder;

    /**
     * Needs a prior show, because dialog is only created inside DialogHolder.
     */
    public void dismiss(){
        dialog.dismiss();
    }

    public OpenFileDialog(Context context){
        this.context = context;
    }
    public OpenFileAdapter getmAdapter() {
        return appAdapter;
    }

    public void setType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setmAdapter(OpenFileAdapter mAdapter) {
        this.appAdapter = mAdapter;
    }



    /**
     * The whole dialog is built in the constructor, so creating a DialogHolder is what first shows
     * the dialog. The adapter must be set beforehand, since its count is read here.
     */
    private class DialogHolder {
        private Window window;
        private DialogHolder() {
            dialog = new AlertDialog.Builder(context).create();
            if (context instanceof Activity) {
                AutoSizeUtils.cancelAutoSize((Activity) context);
            }
            // The dialog is shown before its window is configured and before setContentView
            // replaces its content.
            dialog.show();
            // Clearing these two flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
            window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View rootView = LayoutInflater.from(context).inflate(R.layout.open_file_layout,null);
            rootView.setFocusable(true);
            rootView.setFocusableInTouchMode(true);
            ListView lv = rootView.findViewById(R.id.lv);
            int overScrollMode = View.OVER_SCROLL_NEVER;
            lv.setOverScrollMode(overScrollMode);
            lv.setAdapter(appAdapter);
            lv.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

            Log.i(TAG,"check count:"+appAdapter.getCount());
            // The visible height fits at most five rows, and any further apps scroll inside the
            // list.
            int checkItemCount = Math.min(appAdapter.getCount(),5);//最多显示
            View bottomLayout = rootView.findViewById(R.id.r_layout);
            ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
            // Example: with an item height of 48 px and 3 apps, the list part is 48×3 + 3 + 1 =
            // 148 px, and the bottom layout height is added to that. One pixel is added per
            // visible item, plus one more.
            layoutParams.height = (int) (context.getResources().getDimension(R.dimen.open_file_item_height)*checkItemCount)+checkItemCount+1+(int)context.getResources().getDimension(R.dimen.open_file_bottom_layout_height);
            bottomLayout.setLayoutParams(layoutParams);
            rootView.findViewById(R.id.tv_always).setOnClickListener(v -> onAlwaysClick(v));
            rootView.findViewById(R.id.tv_only_once).setOnClickListener(v -> onOnlyOnceClick(v));
            rootView.findViewById(R.id.tv_cancel).setOnClickListener(v -> onCancelClick(v));
            window.setContentView(rootView);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }
        private void onItemClick(AdapterView<?> parent, View view, int position, long id){
            ResolveInfo resolveInfo = appAdapter.getItem(position);
            ResolveInfo selectedApp = appAdapter.getSelectedApp();
            // Apps match only when both the package and the activity name equal the current
            // selection. A second tap on the selected app launches it with false, just as Only
            // once does.
            if (selectedApp != null && resolveInfo.activityInfo.packageName.equals(selectedApp.activityInfo.packageName) && resolveInfo.activityInfo.name.equals(selectedApp.activityInfo.name)){
                GardeRexUtils.handleSelectAppForOpenFile(resolveInfo,mimeType,false);
                GardeRexUtils.startTargetActivityForOpenFile((Activity) context,mimeType,fileUri,resolveInfo);
                dialog.dismiss();
            }else {
                // A tap on any other app only moves the selection. notifyDataSetChanged then
                // redraws the rows to show the new choice.
                appAdapter.setSelectedApp(resolveInfo);
            }
            appAdapter.notifyDataSetChanged();
        }

        private void onAlwaysClick(View view){
            ResolveInfo resolveInfo = appAdapter.getSelectedApp();
            // Without a selection the button does nothing and the dialog stays open.
            if (resolveInfo == null) {
                return;
            }
            // This behaves like Only once except that true is passed here. context must be an
            // Activity because of the cast on the next call.
            GardeRexUtils.handleSelectAppForOpenFile(resolveInfo,mimeType,true);
            GardeRexUtils.startTargetActivityForOpenFile((Activity) context,mimeType,fileUri,resolveInfo);
            dialog.dismiss();
        }

        private void onOnlyOnceClick(View view){
            ResolveInfo resolveInfo = appAdapter.getSelectedApp();
            if (resolveInfo == null) {
                return;
            }
            GardeRexUtils.handleSelectAppForOpenFile(resolveInfo,mimeType,false);
            GardeRexUtils.startTargetActivityForOpenFile((Activity) context,mimeType,fileUri,resolveInfo);
            dialog.dismiss();
        }
        private void onCancelClick(View view){
            dialog.dismiss();
        }

    }

    /**
     * A later setmAdapter does not reach the list built by the first call. mimeType and fileUri,
     * however, are read at click time, so changes to them still take effect.
     */
    public void show() {
        if (!shown) {
            dialogHolder = new DialogHolder();
        } else {
            dialog.show();
        }
        this.shown = true;
    }
}

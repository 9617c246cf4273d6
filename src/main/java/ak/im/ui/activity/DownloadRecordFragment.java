/*
 * Fragment that lists web file downloads, either in progress (downloadType 0) or finished (1);
 * setType chooses the list before the view is created. onCreateView builds a vertical layout
 * holding a RecyclerView and an empty-state TextView. It loads the matching list from
 * DownloadFileManager on an io thread and registers the fragment as the manager's DownloadView, so
 * progress and state callbacks reach the adapter. When a download finishes it leaves the
 * downloading list and is added at the front of the downloaded list. Creating the downloaded view
 * clears unread status, and onDestroy clears it again for either type.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.WebFileDownloadModel;
import ak.im.sdk.manager.DownloadFileManager;
import im.ui.view.DownloadRecordAdapter;
import im.ui.view.RecyclerViewItemDecoration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DensityUtil;
import ak.im.utils.EventBusUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import event.DownloadUnreadClearedEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import contract.DownloadView;

import java.util.ArrayList;
import java.util.List;

import rx.RxObserver;

public class DownloadRecordFragment extends BaseFragment implements DownloadView {
    private Activity activity;
    private RecyclerView recyclerView = null;
    private TextView emptyView;
    // 0: downloading list, 1: downloaded list
    private int downloadType;
    /**
     * Assigned late in onCreateView, after the list subscription has started; the manager
     * callbacks return early while it is still null.
     */
    DownloadRecordAdapter adapter;

    private void updateUnreadStatus() {
        // The clear runs on an io thread. On the main thread the updated count is logged and
        // DownloadUnreadClearedEvent is posted.
        DownloadFileManager.getInstance().clearUnreadStatusInWebDownloadRecord().subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Integer>() {

            @Override
            public void onNext(Integer integer) {
                Log.i("DownloadFragment","update items count:"+integer);
                EventBusUtils.sendEvent(DownloadUnreadClearedEvent.getDefaultClearEvent());
            }
        });
    }

    private void deleteDownloadRecord(final WebFileDownloadModel model){
        DownloadFileManager.getInstance().deleteADownloadRecord(model).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // onNext fires for any Boolean result, so the row is removed whether the value is
                // true or false. Emptying the list swaps in the empty view.
                adapter.removeOneItem(model);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void openDownloadedFile(View view) {
        Object tag = view.getTag();
        if (tag instanceof WebFileDownloadModel) {
            WebFileDownloadModel bean = (WebFileDownloadModel) tag;
            // Only status 1 opens a file, the same value refreshDownloadState treats as finished;
            // clicks on other rows do nothing.
            if(bean.downloadStatus == 1){
                GardeRexUtils.openFile(activity, bean.localPath);
            }
        }
    }

    private boolean showDeleteDialog(Context context, View v) {
        Object tag = v.getTag();
        if (tag instanceof  WebFileDownloadModel) {
            // The lambda captures the tag, so the confirm button deletes that exact record. The
            // host activity must implement IBaseActivityProvider.
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.delete_selected_file),(view)-> confirmDelete(tag, view));
        }
        // Returns true whether or not a dialog was shown, so every long press is consumed.
        return true;
    }
    private void bindDownloadList(Observable downloadList) {
        downloadList.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<List<WebFileDownloadModel>>() {
            @Override
            public void onNext(List<WebFileDownloadModel> models) {
                // A non-empty result replaces the adapter contents. An empty one only shows the
                // empty view and leaves the adapter unchanged.
                if(models.size()>0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    adapter.refreshList(models);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void addDownloadBean(WebFileDownloadModel bean) {
        // Beans that arrive before onCreateView has created the adapter are dropped.
        if(adapter ==null){
            return;
        }
        adapter.addOneItem(bean);
    }

    public void clearDownloadRecord(){
        // Acts only on the downloaded list. It touches recyclerView and emptyView directly, so it
        // must not run before onCreateView.
        if(downloadType == 1) {
            if (adapter != null) {
                adapter.refreshList(null);
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView = new RecyclerView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        linearLayout.addView(recyclerView);
        emptyView = new TextView(activity);
        Observable<List<WebFileDownloadModel>> downloadList;
        // downloadType must be set through setType before this runs; the default 0 selects the
        // downloading list.
        if (downloadType == 0) {
            downloadList = DownloadFileManager.getInstance().loadDownloading();
            emptyView.setText(ResourceUtils.getString(getContext(),R.string.nothing_downloading_content));
        } else {
            downloadList = DownloadFileManager.getInstance().loadDownload();
            emptyView.setText(ResourceUtils.getString(getContext(),R.string.nothing_downloaded_content));
            // Showing finished downloads clears their unread marks straight away.
            updateUnreadStatus();
        }
        Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_empty_download_content,null);
        int width = drawable.getMinimumWidth();
        int height = drawable.getMinimumHeight();
        // setCompoundDrawables needs explicit bounds; here they are the drawable's own minimum
        // size. For example, a 96x96 px drawable is drawn at 96x96 above the text.
        drawable.setBounds(0,0,width,height);
        emptyView.setCompoundDrawables(null,drawable,null,null);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        params1.topMargin =getResources().getDimensionPixelSize(R.dimen.empty_download_drawable_top_margin);
        emptyView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.empty_download_drawable_txt_padding));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor("#999999"));
        emptyView.setLayoutParams(params1);
        linearLayout.addView(emptyView);
        // The result is delivered through the main-thread scheduler after onCreateView returns, by
        // which point adapter has been assigned below.
        bindDownloadList(downloadList);
        // From here on the manager may call addDownloadBean, refreshDownloadProgress and
        // refreshDownloadState, which return early until adapter exists.
        DownloadFileManager.getInstance().registerDownloadView(this);
        adapter = new DownloadRecordAdapter(activity, new ArrayList<>());
        adapter.setClick((v)-> openDownloadedFile(v));
        if(downloadType == 1) {
            // Deletion by long press is offered only on the downloaded list.
            adapter.setLongClick((v)-> showDeleteDialog(activity,v));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerViewItemDecoration.DividerBuilder builder = RecyclerViewItemDecoration.DividerBuilder.defaultBuilder(activity);
        // Dividers start 63 dp from the left edge, converted to pixels for the current density.
        builder.setMarginLeft(DensityUtil.dip2px(63.0f));
        RecyclerViewItemDecoration decoration = new RecyclerViewItemDecoration(activity, builder.build());
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        return linearLayout;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unregistering, updateUnreadStatus runs for either list type, not only for the
        // downloaded list.
        DownloadFileManager.getInstance().unregisterDownloadView(this);
        updateUnreadStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void refreshDownloadProgress(String url, int percent, long totalSize, long downLoadedSize) {
        if(adapter ==null){
            return;
        }
        adapter.updateProgress(url, percent, totalSize, downLoadedSize);
    }

    @Override
    public void refreshDownloadState(WebFileDownloadModel bean) {
        // Only a change to status 1 matters here; any other state leaves both lists as they are.
        if(bean.downloadStatus != 1){
            return;
        }
        if(adapter ==null){
            return;
        }
        // For example, when the last active download finishes, the downloading list drops to zero
        // items and shows its empty view. The downloaded list instead adds the bean at the top and
        // makes itself visible.
        if(downloadType == 0) {
            adapter.removeOneItem(bean);
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        else{
            adapter.addOneItemInFront(bean);
            if(adapter.getItemCount()>0){
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must be called before onCreateView, which reads the type once to pick the list, the empty
     * text and the long-press handler. A later change affects only clearDownloadRecord and
     * refreshDownloadState.
     */
    public void setType(int type) {
        this.downloadType = type;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    private void confirmDelete(Object tag, View v) {
        // The confirmation is dismissed before the io-thread delete starts.
        getIBaseActivity().dismissAlertDialog();
        deleteDownloadRecord((WebFileDownloadModel)tag);
    }

    private IBaseActivity getIBaseActivity() {
        // Casts the activity saved in onCreateView, so a host that lacks IBaseActivityProvider
        // throws ClassCastException.
        return ((IBaseActivityProvider)activity).getIBaseActivity();
    }
}

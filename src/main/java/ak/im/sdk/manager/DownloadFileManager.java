/*
 * Runs chat-message attachment downloads on a shared cached thread pool and keeps a
 * "download_record" table of saved files, which it exposes through RxJava observables. It tracks
 * one DownloadFileRunnable and one DownloadFileHandler per download, each in a SparseArray keyed
 * by the key string's hashCode. The add methods register the handler before they build the
 * runnable, because the runnable's constructor looks the handler up by the message's unique id.
 * The runnable downloads to a ".dltmp" file, decrypts or moves it to its final path, updates the
 * message, posts progress and result messages to the handler, and then removes both entries. The
 * static runnables array is also the lock that guards the per-instance handlers array.
 */
package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import app.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.DownloadFileHandler;
import ak.im.module.DownloadInfo;
import ak.im.module.User;
import ak.im.module.WebFileDownloadModel;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSONObject;

import app.resources.Md5Utils;

import app.event.DownloadDoneEvent;
import app.event.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import chatview.AdapterContainer;
import contract.DownloadView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import download.DownloadCallback;

public class DownloadFileManager {

    private static final String TAG = "DownloadFileManager";

    /**
     * Static, so every instance submits to the same pool, which creates threads on demand. The
     * Future returned by submit is never kept, so cancelling goes through the runnable's own flag.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keyed by key.hashCode(), not by the string itself. Being static, it is shared by all
     * instances, and it is also the monitor that the handler accessors lock on.
     */
    private static final SparseArray<DownloadFileRunnable> runnables = new SparseArray<>();
    /**
     * Per instance, but every access in the shown methods synchronizes on the static runnables
     * array.
     */
    private SparseArray<DownloadFileHandler> handlers = new SparseArray<>();
    /**
     * Read by collectDownloading, which emits an empty list while this is null.
     */
    ArrayMap<String, WebFileDownloadModel> downloadingModels;

    /**
     * Filled lazily by getDbHelper.
     */
    private DataBaseHelper dbHelper;
    private ArrayList<DownloadView> downloadViews;

    /**
     * Looks up by the key's hashCode, so a null key throws NullPointerException before the lock
     * matters.
     */
    private DownloadFileRunnable getRunnable(String key) {
        synchronized (runnables) {
            return runnables.get(key.hashCode());
        }
    }

    /**
     * Takes a raw int key, as returned by runnables.keyAt while the array is being walked.
     */
    private DownloadFileRunnable getRunnableByKey(int key) {
        synchronized (runnables) {
            return runnables.get(key);
        }
    }

    /**
     * put replaces any runnable already stored under the same hash.
     */
    private void putRunnable(String key, DownloadFileRunnable runnable) {
        synchronized (runnables) {
            runnables.put(key.hashCode(), runnable);
        }
    }

    private void removeRunnable(String key) {
        synchronized (runnables) {
            runnables.remove(key.hashCode());
        }
    }

    private void clearRunnables() {
        synchronized (runnables) {
            runnables.clear();
        }
    }

    /**
     * If getDataBaseHelper returns null, the field stays null and the lookup is retried on the
     * next call. Callers other than queryRecords check for null.
     */
    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Synchronizes on runnables, not handlers, so handler and runnable updates share one lock.
     */
    private DownloadFileHandler getHandler(String key) {
        synchronized (runnables) {
            return handlers.get(key.hashCode());
        }
    }

    private void putHandler(DownloadFileHandler handler, String key) {
        synchronized (runnables) {
            handlers.put(key.hashCode(), handler);
        }
    }

    private void removeHandler(String key) {
        synchronized (runnables) {
            handlers.remove(key.hashCode());
        }
    }

    private void clearHandlers() {
        synchronized (runnables) {
            handlers.clear();
        }
    }

    /**
     * Maps the cursor's current row to a model. getColumnIndex returns -1 for a missing column,
     * and the getter then throws, so the table must have every column named here.
     */
    private WebFileDownloadModel readRecord(Cursor cursor) {
        if (cursor == null) {
            Log.w(TAG, "null cursor");
            return null;
        }
        String key = cursor.getString(cursor.getColumnIndex("key"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int readStatus = cursor.getInt(cursor.getColumnIndex("readStatus"));
        int dlStatus = cursor.getInt(cursor.getColumnIndex("dlStatus"));
        String mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
        // totalBytes is read as a long.
        long fileSize = cursor.getLong(cursor.getColumnIndex("totalBytes"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        long startTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String other = cursor.getString(cursor.getColumnIndex("other"));
        WebFileDownloadModel model = new WebFileDownloadModel();
        model.key = key;
        model.name = name;
        model.readStatus = readStatus;
        model.downloadStatus = dlStatus;
        model.mimeType = mimeType;
        model.totalBytes = fileSize;
        model.url = url;
        model.startTime = startTime;
        // The "other" column holds the JSON text that addDownloadRecord writes (for example
        // localPath), and loadModel unpacks it into the model.
        WebFileDownloadModel.loadModel(model, other);
        return model;
    }

    /**
     * Does no download-limit check and ignores the request while a runnable exists for url.
     * Position 1 is echoed in every DownloadInfo.
     */
    public void newAddDownloadFileRunnable(ChatMessage msg, String url, Activity activity, DownloadCallback cb) {
        if (getRunnable(url) == null) {
            Log.i(TAG, "addDownloadFileRunnable");
            // The handler must be stored before the runnable is built, because the constructor
            // fetches it by msg.getUniqueId(). It is found only when url equals that id.
            DownloadFileHandler handler = new DownloadFileHandler(url, activity, cb);
            putHandler(handler, url);
            DownloadFileRunnable dfr = new DownloadFileRunnable(msg, 1);
            executor.submit(dfr, url);
            putRunnable(url, dfr);
        }
    }

    /**
     * When downloads are limited, shows a toast and reports a single failure with "all" as the
     * URL. Otherwise every message, keyed by its unique id, gets a fresh handler and runnable.
     */
    public void addDownloadFilesRunnable(List<ChatMessage> msgList, Activity activity, DownloadCallback cb) {
        if (AppConfigManager.getInstance().needLimitDownload()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
            String msg = ResourceUtils.getString(activity, R.string.limit_download_hint);
            cb.onRecvResult(false, "all", msg);
            return;
        }
        HashMap<String, DownloadFileRunnable> fileMap = new HashMap<>();
        for (ChatMessage item : msgList) {
            String url = item.getUniqueId();
            DownloadFileRunnable runnable = getRunnable(url);
            if (runnable != null) {
                // An already-running download for the same id is cancelled and its entries are
                // removed before the new handler is registered.
                stopDownloadingFile(url);
            }
            Log.i(TAG, "addDownloadFileRunnable");
            DownloadFileHandler handler = new DownloadFileHandler(url, activity, cb);
            putHandler(handler, url);
            DownloadFileRunnable dfr = new DownloadFileRunnable(item, 1);
            // The map collapses duplicate ids. For a repeated id the last message wins, and its
            // runnable holds the handler stored in that same iteration.
            fileMap.put(url, dfr);
        }
        // Runnables are submitted only after all handlers are stored. HashMap order means
        // submission order need not follow msgList order.
        for (String url : fileMap.keySet()) {
            executor.submit(fileMap.get(url), url);
            putRunnable(url, fileMap.get(url));
        }
    }

    /**
     * Returns true only when the limit blocked the request. It returns false both for a new start
     * and for an id already running. The one-argument constructor leaves position at 0.
     */
    public boolean addDownloadFileRunnable(final ChatMessage msg, final String url, final AdapterContainer container) {
        if (AppConfigManager.getInstance().needLimitDownload()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
            return true;
        }
        if (getRunnable(url) == null) {
            Log.i(TAG, "addDownloadFileRunnable");
            DownloadFileHandler handler = new DownloadFileHandler(url, container);
            putHandler(handler, url);
            DownloadFileRunnable dfr = new DownloadFileRunnable(msg);
            executor.submit(dfr, url);
            putRunnable(url, dfr);
        } else {
            Log.i(TAG, "tag:" + url + " isRunning");
        }
        return false;
    }

    /**
     * autoDownload becomes the runnable's position, so it travels in each DownloadInfo. As in the
     * other overload, true means blocked by the limit.
     */
    public boolean addDownloadFileRunnable(final ChatMessage msg, final String url, final Activity activity, String fileName, int autoDownload) {
        if (AppConfigManager.getInstance().needLimitDownload()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
            return true;
        }
        if (getRunnable(url) == null) {
            Log.i(TAG, "addDownloadFileRunnable1");
            DownloadFileHandler handler = new DownloadFileHandler(url, activity);
            putHandler(handler, url);
            DownloadFileRunnable runnable = new DownloadFileRunnable(msg, autoDownload);
            executor.submit(runnable, url);
            putRunnable(url, runnable);
        } else {
            Log.i(TAG, "tag:" + url + " isRunning");
        }
        return false;
    }

    /**
     * True from putRunnable until stopDownloadingFile, stopallDownloadingFile or the end of
     * onRecvResult removes the entry.
     */
    public boolean isDownloading(String key) {
        return getRunnable(key) != null;
    }

    /**
     * contains uses equals, so the same view is registered only once.
     */
    public void registerDownloadView(DownloadView view) {
        if (downloadViews == null) {
            downloadViews = new ArrayList<>();
        }
        if (!downloadViews.contains(view)) {
            downloadViews.add(view);
        }
    }

    public void unregisterDownloadView(DownloadView view) {
        if (downloadViews == null) {
            return;
        }
        downloadViews.remove(view);
    }

    /**
     * Attaches container to each handler currently stored, under the shared lock, so downloads
     * already in flight report to it.
     */
    public void registerUI(final AdapterContainer container) {
        if (handlers == null) {
            return;
        }
        synchronized (runnables) {
            int size = handlers.size();
            for (int i = 0; i < size; i++) {
                DownloadFileHandler target = handlers.get(handlers.keyAt(i));
                if (target != null) {
                    target.registerView(container);
                }
            }
        }
    }

    /**
     * Mirrors registerUI, detaching container from each stored handler.
     */
    public void unregisterUI(final AdapterContainer container) {
        if (handlers == null) {
            return;
        }
        synchronized (runnables) {
            int size = handlers.size();
            for (int i = 0; i < size; i++) {
                DownloadFileHandler target = handlers.get(handlers.keyAt(i));
                if (target != null) {
                    target.unregisterView(container);
                }
            }
        }
    }

    /**
     * cancel only sets the flag. Both entries are removed at once, so isDownloading turns false
     * and a new download for the key can start while the old thread runs on until its next
     * progress callback.
     */
    public void stopDownloadingFile(String url) {
        if (getRunnable(url) != null) {
            Log.i(TAG, "stopDownloadingFile");
            DownloadFileRunnable dfr = getRunnable(url);
            dfr.cancel(true);
            removeRunnable(url);
            removeHandler(url);
        }
    }

    /**
     * getRunnableByKey takes the same monitor again, which Java allows because monitors are
     * reentrant. Handlers and runnables are cleared only after every flag is set.
     */
    public void stopallDownloadingFile() {
        synchronized (runnables) {
            for (int i = 0; i < runnables.size(); i++) {
                DownloadFileRunnable dfr = getRunnableByKey(runnables.keyAt(i));
                if (dfr != null) {
                    dfr.cancel(true);
                }
            }
        }
        clearHandlers();
        clearRunnables();
    }

    /**
     * The holder class is initialized, and the instance built, on the first getInstance call.
     */
    private static abstract class SingletonHolder {
        private static DownloadFileManager instance = new DownloadFileManager();
    }

    /**
     * runnables is static, so building any instance cancels and forgets downloads started through
     * other instances.
     */
    public DownloadFileManager() {
        stopallDownloadingFile();
    }

    public static DownloadFileManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Observable.create defers the work to subscription time. It runs on whatever thread the
     * subscriber chooses.
     */
    public Observable<Integer> clearUnreadStatusInWebDownloadRecord() {
        return Observable.create(this::markAllRead);
    }

    private void markAllRead(ObservableEmitter<Integer> emitter){
        DataBaseHelper dh = getDbHelper();
        int result = 0;
        if (dh != null) {
            ContentValues values = new ContentValues();
            values.put("readStatus", 1);
            // Emits the number of rows switched from unread (0) to read (1), or 0 when no database
            // helper is available.
            result = dh.update("download_record", values, "readStatus=?", new String[]{"0"});
        }
        emitter.onNext(result);
        emitter.onComplete();
    }


    /**
     * Emits true even when no database helper exists and nothing was deleted.
     */
    public Observable<Boolean> deleteADownloadRecord(WebFileDownloadModel element) {
        return Observable.create(emit -> deleteRecord(element, emit));
    }

    private void deleteRecord(WebFileDownloadModel element, ObservableEmitter<Boolean> emitter){
        DataBaseHelper dh = getDbHelper();
        if (dh != null) {
            // The row is removed by key, then the file at the model's localPath, which comes from
            // the "other" JSON.
            dh.deleteByField("download_record", "key", element.key);
            FileUtil.deleteFile(element.localPath);
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * Runs on the calling thread and wipes the whole table and the download folder.
     */
    public void deleteDownloadRecordDirectly(final Context ctx) {
        DataBaseHelper dh = getDbHelper();
        if (dh != null) {
            dh.deleteAllDataInTable("download_record");
            FileUtil.deleteFile(FileUtil.getDownloadPath(ctx));
        }
    }

    /**
     * The deletion runs inside map when the single context item is emitted, so nothing happens
     * until subscription.
     */
    public Observable<Boolean> deleteDownloadRecordWithRX(final Context ctx) {
        return Observable.just(ctx).map(this::deleteRecordAndFiles);
    }

    private Boolean deleteRecordAndFiles(Context ctx){
        deleteDownloadRecordDirectly(ctx);
        return true;
    }

    public Observable<Integer> getUnreadCountInWebDownloadRecord() {
        return Observable.create(this::countUnread);
    }

    /**
     * Counts rows with readStatus 0. It emits 0 when no database helper is available.
     */
    private void countUnread(ObservableEmitter<Integer> emitter){
        DataBaseHelper dh = getDbHelper();
        int cnt = 0;
        if (dh != null) {
            String querySQL = "SELECT _id FROM download_record WHERE readStatus=? ";
            cnt = dh.getCount(querySQL, new String[]{"0"});
        }
        emitter.onNext(cnt);
        emitter.onComplete();
    }

    public Observable<List<WebFileDownloadModel>> loadDownloading() {
        return Observable.create(this::collectDownloading);
    }

    /**
     * Emits a copy of the current values, so the subscriber's list does not change when
     * downloadingModels later does.
     */
    private void collectDownloading(ObservableEmitter<List<WebFileDownloadModel>> emitter){
        List<WebFileDownloadModel> filesd = new ArrayList<>();
        if (downloadingModels != null) {
            for (Map.Entry<String, WebFileDownloadModel> entry : downloadingModels.entrySet()) {
                filesd.add(entry.getValue());
            }
        }
        emitter.onNext(filesd);
        emitter.onComplete();
    }

    /**
     * Returns false for any name that has a directory part or is "." or "..". For example,
     * "a/b.txt" gives getName "b.txt", which differs from the name. A null name counts as plain.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return new File(name).getName().equals(name) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Matches the row-mapper shape that queryForList expects. The row number is not used.
     */
    private WebFileDownloadModel mapRecord(Cursor c, int num){
        return readRecord(c);
    }

    private void queryRecords(ObservableEmitter<List<WebFileDownloadModel>> emitter){
        // Newest records come first, ordered by the timestamp that addDownloadRecord writes.
        String querySQL = "SELECT * FROM " + "download_record" + " ORDER BY " + "timestamp" + " DESC ";
        List<WebFileDownloadModel> downloadRecords = getDbHelper().queryForList(this::mapRecord, querySQL, null);
        emitter.onNext(downloadRecords);
        emitter.onComplete();
    }

    public Observable<List<WebFileDownloadModel>> loadDownload() {
        return Observable.create(this::queryRecords);
    }

    /**
     * Keeps a finished, unread record of a file saved into the download folder, one record a key,
     * for the download records screen.
     */
    public void addDownloadRecord(String key, String name, String url, String localPath) {
        DataBaseHelper dh = getDbHelper();
        if (dh == null) {
            return;
        }
        // Deleting before inserting leaves at most one row per key, even when the same file is
        // recorded again.
        dh.deleteByField("download_record", "key", key);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("name", name);
        values.put("readStatus", 0);
        values.put("dlStatus", 1);
        values.put("mimeType", FileUtil.getMIMEType(localPath));
        // File.length returns 0 when localPath does not exist, so a missing file is recorded with
        // size 0.
        values.put("totalBytes", new File(localPath).length());
        values.put("url", url);
        values.put("timestamp", System.currentTimeMillis());
        // localPath goes into the "other" JSON column, which readRecord hands to loadModel.
        JSONObject other = new JSONObject();
        other.put("localPath", localPath);
        values.put("other", other.toJSONString());
        dh.insert("download_record", values);
    }

    /**
     * @noinspection unchecked
     */
    class DownloadFileRunnable implements Runnable {
        ChatMessage msg;
        /**
         * Fetched once in the constructor. Replacing the handler in the map afterwards does not
         * change which handler this runnable posts to.
         */
        DownloadFileHandler handler;
        /**
         * volatile because cancel runs on the caller's thread while the flag is read on the
         * download thread.
         */
        private volatile boolean cancelled = false;
        /**
         * Stays 0 when the one-argument constructor is used.
         */
        int position;

        public DownloadFileRunnable(final ChatMessage msg, int pos) {
            this.msg = msg;
            this.handler = getHandler(msg.getUniqueId());
            this.position = pos;
        }

        public DownloadFileRunnable(final ChatMessage msg) {
            this.msg = msg;
            this.handler = getHandler(msg.getUniqueId());
        }

        /**
         * Only marks the download as cancelled; the flag is checked on the next progress callback.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
        }

        @Override
        public void run() {
            Attachment item = this.msg.getAttachment();
            if (item == null) {
                Log.i(TAG, "msg attachment is null");
                return;
            }
            // The filename is appended to a directory path below, so names containing a separator,
            // or equal to "." or "..", are refused before any network work.
            if (!isPlainFileName(item.getFilename())) {
                Log.w(TAG, "invalid attachment file name:" + item.getFilename());
                return;
            }
            //getDownloadUrlByAtt
            Pair<String, Boolean> urlRes = FileUtil.getDownloadUrlByAtt(item, 1);
            // urlRes.second is forwarded as the last argument of getFileSrcFromUrl.
            final String url = urlRes.first;
            Log.i(TAG, item.isReadOnly() + "downloading file from url:" + url + "\n" + item);
            // Encrypted messages download to, for example, "a.pdf.encr.dltmp", while dstPath keeps
            // the plain "a.pdf".
            String filename = ("encryption".equals(msg.getSecurity())) ? item.getFilename() + ".encr" : item.getFilename();

            String tempName = filename + ".dltmp";
            String path = "";
            // Non-image files go into a folder named by the MD5 of the message's unique id, so
            // equal filenames from different messages do not overwrite each other.
            if (this.msg.getType().equals("image")) {
                path = FileUtil.getImagePathByWith(this.msg.getWith(), item.isReadOnly());
            } else {
                path = FileUtil.getUserFilePath() + Md5Utils.MD5Encode(this.msg.getUniqueId()) + File.separator;
            }
            final String dstPath = path + this.msg.getAttachment().getFilename();
            final String tmpFilePath = path + tempName;
            String accessToken = AppConfigManager.getInstance().getAccessToken();
            final long startTime = System.currentTimeMillis();
            // The returned JSON is attached as "msg" to the cloud log in onRecvResult. The
            // matching false call comes after that log.
            final JSONObject netMsg = AKCCheckPoint.logErrorForDownloadAction(url, true);

            // The expected size comes from the attachment's size string. Long.parseLong throws
            // NumberFormatException if it is not numeric.
            ImageUtil.getFileSrcFromUrl(AppConfigManager.getInstance().getServerIdFromChatMessage(this.msg), url, Long.parseLong(this.msg.getAttachment().getSize()), 15000, new DownloadCallback() {
                // order drives logging. It starts at 10, so the first callback is logged and moves
                // it to 20. Once cur equals total it becomes 100, and every later callback is
                // logged.
                int lastProgress, order = 10;

                @Override
                public boolean onRecvProgress(long cur, long total, String path) {
                    if (cur == total) {
                        order = 100;
                    }
                    if (order == 10 || order == 100) {
                        if (order == 10) {
                            order = 20;
                        }
                        // 记录中间过程和 最后传输的数据
                        Log.w(TAG, "url " + path + " progress cur " + cur + ", total " + total);
                    }
                    if (!cancelled) {
                        Message downloadProgressMsg = Message.obtain();

                        downloadProgressMsg.what = 2;
                        DownloadInfo message = new DownloadInfo(cur, total, position, msg.getUniqueId());
                        message.what = downloadProgressMsg.what;
                        downloadProgressMsg.obj = message;
                        // Out-of-range values are only logged, and the percentage is still
                        // computed from them.
                        if (cur < 0 || total < 0 || cur > total) {
                            Log.w(TAG,"illegal cur or total,"+cur +","+total);
                        }
                        // For example, cur 512 and total 2048 give 25. Because lastProgress starts
                        // at 0, a 0% update is never posted.
                        int curProgress = (int) ((float) cur / total * 100);
                        // Only a change in the whole-number percentage posts a message, which
                        // keeps handler traffic to roughly one message per percent.
                        if (lastProgress == curProgress) {
                            return false;
                        }
                        lastProgress = curProgress;

                        message.progress = curProgress;
                        handler.sendMessage(downloadProgressMsg);
                        return false;
                    } else {
                        // A cancelled download drops its partial temp file. This is the only
                        // branch that returns true.
                        FileUtil.deleteFile(tmpFilePath);
                        return true;
                    }
                }

                @Override
                public void onRecvResult(boolean success, String resultUrl, String errorMsg) {
                    // The completion event goes out first, for success and failure alike.
                    EventBusUtils.sendEvent(new DownloadDoneEvent(DownloadFileRunnable.this.msg.getUniqueId()));
                    final long fSize = Long.parseLong(DownloadFileRunnable.this.msg.getAttachment().getSize());
                    // Captured before decryption, so the logged "res" reflects the network result
                    // only. The later decryption outcome is not included.
                    String ok = success ? "0" : "1";
                    if (success) {
                        Log.i(TAG, "download sucess");
                        Log.i(TAG, "before dec file path:" + tmpFilePath + ",origin size:" + fSize);
                        if (DownloadFileRunnable.this.msg.getSecurity().equals("encryption")) {
                            // Message 4 tells the handler that decryption is starting. The
                            // "file_decryping" status is also saved to the message store.
                            Message downloadProgressMsg = Message.obtain();
                            downloadProgressMsg.what = 4;
                            DownloadInfo message = new DownloadInfo(1, 1, position, msg.getUniqueId());
                            message.what = downloadProgressMsg.what;
                            downloadProgressMsg.obj = message;
                            handler.sendMessage(downloadProgressMsg);

                            DownloadFileRunnable.this.msg.getAttachment().setFileStatus("file_decryping");
                            MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(DownloadFileRunnable.this.msg.getUniqueId(), DownloadFileRunnable.this.msg.getAttachment());
                            Log.i(TAG, "decrypt audio file start on " + DateUtils.getCurDateStr());
                            // The sender is the part of "from" before "@". If it matches the
                            // logged-in user, that user's own record is used.
                            String sender = DownloadFileRunnable.this.msg.getFrom().split("@")[0];
                            User user = AppConfigManager.getInstance().getUsername().equals(sender) ? UserManager.getInstance().getUserMe() : UserManager.getInstance().getUserInfoByName(sender);

                            // 同时支持新加密和旧加密方式的文件解密
                            try {
                                // success now holds the decryption result. The encrypted temp file
                                // is deleted only when decryption succeeds.
                                success = AKeyManager.getInstance().decryptNewAndOldEncryptedFile(user, fSize, tmpFilePath, dstPath, DownloadFileRunnable.this.msg);
                            } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
                                noWorkingAKey.printStackTrace();
                                success = false;
                            } catch (AKeyManager.NoUser noUser) {
                                noUser.printStackTrace();
                                success = false;
                            }
                            if (success) {
                                FileUtil.deleteFile(tmpFilePath);
                            }
                            Log.i(TAG, "decrypt  file end on " + DateUtils.getCurDateStr());
                        } else {
                            // Plain files are moved from the temp path to dstPath with no further
                            // step.
                            FileUtil.moveFile(tmpFilePath, dstPath);
                        }
                        Log.i(TAG, "final file save path:" + dstPath);
                        DownloadFileRunnable.this.msg.getAttachment().setSrcUri(dstPath);
                    }
                    final String result = ok;
                    // Double-brace initialization builds an anonymous HashMap holding size, key,
                    // method, elapsed milliseconds and result for the cloud log.
                    AKCCheckPoint.aliyunLogCloud(new HashMap<String, String>() {
                        {
                            put("s", "" + fSize);
                            put("k", item.getKey());
                            put("m", "GET");
                            put("e", "" + 1);
                            put("tt", "" + (System.currentTimeMillis() - startTime));
                            put("res", result);
                            if (netMsg != null && !netMsg.isEmpty()) {
                                put("msg", netMsg.toJSONString());
                            }
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_CLOUD_E.getValue());
                    AKCCheckPoint.logErrorForDownloadAction(url, false);

                    // Status uses success as it stands after decryption, so a failed decryption
                    // marks the file "undownload".
                    DownloadFileRunnable.this.msg.getAttachment().setFileStatus(success ? "download" : "undownload");
                    DownloadFileRunnable.this.msg.setStatus(success ? "download" : "undownload");
                    if ("unstable".equals(DownloadFileRunnable.this.msg.getChatType())) {
                        UnstableChatManager.getIntance().updateFileMsgStatus(DownloadFileRunnable.this.msg.getUniqueId(), DownloadFileRunnable.this.msg.getStatus());
                    }
                    // Only success persists the new source URI. Failure sets the
                    // stop-download-over flag and shows a dialog when there is an error text.
                    if (success) {
                        MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(DownloadFileRunnable.this.msg.getUniqueId(), DownloadFileRunnable.this.msg.getAttachment());
                    } else {
                        AppConfigManager.getInstance().setIsstopdownloadover(true);
                        if (!TextUtils.isEmpty(errorMsg)) {
                            handler.showFailedDialog(errorMsg);
                        }
                    }
                    // Cached referencing copies of this message are replaced with this updated
                    // object and then batch-updated.
                    if (MessageManager.getInstance().getRefMsgMap().containsKey(DownloadFileRunnable.this.msg.getUniqueId())) {
                        MessageManager.getInstance().getRefMsgMap().put(DownloadFileRunnable.this.msg.getUniqueId(), DownloadFileRunnable.this.msg);
                        MessageManager.getInstance().batchUpdateRefMessages(DownloadFileRunnable.this.msg);
                    }
                    Message downloadProgressMsg = Message.obtain();
                    // 3 marks success and 5 failure. srcPath carries dstPath either way.
                    downloadProgressMsg.what = success ? 3 : 5;
                    DownloadInfo message = new DownloadInfo(1, 1, position, msg.getUniqueId());
                    message.what = downloadProgressMsg.what;
                    message.srcPath = dstPath;
                    downloadProgressMsg.obj = message;
                    handler.sendMessage(downloadProgressMsg);

                    // Cleanup uses the message's unique id, so it removes the entries only when
                    // the download was registered under that id.
                    removeHandler(DownloadFileRunnable.this.msg.getUniqueId());
                    removeRunnable(DownloadFileRunnable.this.msg.getUniqueId());
                }

                @Override
                public void receiveFileName(String filename) {
                }
            }, tmpFilePath, accessToken, urlRes.second);
        }
    }
}

/*
 * Handles app self-upgrade: an UpgradeCheckBean holds the check result parsed from server JSON or
 * from the simple_data row keyed check_upgrade, and is written back to that row after the user
 * installs or cancels. startApkDownloadTask reuses a cached APK whose MD5 matches the bean, or
 * downloads it; once the file is verified an UpgradeEvent is posted on the default EventBus.
 * ensureUpgrade checks the cached file again on an io thread and opens the system package
 * installer on it, while cancelUpgrade deletes the file. The cached file path is derived from the
 * bean's version, so the same version always maps to the same file.
 */
package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.AKStrException;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.retrofit.FileDownloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.resources.Md5Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import download.DownloadCallback;

import app.event.ToastEvents;
import app.event.UpgradeEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import rx.RxObserver;

import org.greenrobot.eventbus.EventBus;

public enum UpgradeManager {
    Singleton;
    /**
     * Loaded lazily through getDbHelper, so code should call that method rather than read this
     * field.
     */
    private DataBaseHelper dbHelper;

    private String tag = UpgradeManager.class.getSimpleName();
    private long lastUpgradeTime = -1;
    public static UpgradeManager getSingleton() {
        return Singleton;
    }

    /**
     * Result of an upgrade check; its JSON form is both what the server sends and what is stored
     * in the simple_data table.
     */
    public static class UpgradeCheckBean{
        private static String TAG = UpgradeManager.class.getSimpleName()+
                "."+UpgradeCheckBean.class.getSimpleName();
        private static  String KEY_CHECK_TIME = "checkTime";
        private static  String KEY_FIRMWARE_URL = "firmware_url";
        private static  String KEY_VERSION="version";
        private static  String KEY_MODULE = "moudle";
        private static  String KEY_MD5="md5";
        private static  String KEY_RELEASE_NOTES = "release_notes";
        private static  String KEY_FORCE_UPGRADE = "force_upgrade";
        private static  String KEY_IS_CANCEL = "is_cancel";
        public String version="";
        private long checkTimestamp;
        private String downloadUrl;
        private String module;
        public String md5;
        public String releaseNotes;//升级备注
        /**
         * Stays -1 when the JSON has neither return_code nor result_code, which is the case for
         * the form stored in the database.
         */
        private int returnCode=-1;
        public boolean forceUpgrade;//是否强制升级
        public boolean cancelled = false;//用户是否点击过取消

        /**
         * Returns null for an empty string; a non-zero return_code or result_code yields a bean
         * holding only that code, with every other field left at its default.
         */
        private static UpgradeCheckBean fromJson(String value) {
            if(TextUtils.isEmpty(value)){
                Log.w(TAG,"your json is null get null bean");
                return null;
            }
            JSONObject result=null;
            try {
                result= JSON.parseObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UpgradeCheckBean checkBeanReturnCode = new UpgradeCheckBean();
            // return_code is checked before result_code, so if both keys are present result_code
            // is ignored.
            if(result.containsKey("return_code")){
                checkBeanReturnCode.returnCode= result.getIntValue("return_code");
                if(checkBeanReturnCode.returnCode!=0){
                    Log.w(TAG,"result code is not 0,return ");
                    return checkBeanReturnCode;
                }
            }else if(result.containsKey("result_code")){
                checkBeanReturnCode.returnCode = result.getIntValue("result_code");
                if(checkBeanReturnCode.returnCode!=0){
                    Log.w(TAG,"result code is not 0,return ");
                    return checkBeanReturnCode;
                }
            }
            // Without a stored check time, the corrected time from DateUtils is used as the check
            // time.
            if(result.containsKey(KEY_CHECK_TIME))
             checkBeanReturnCode.checkTimestamp =result.getLong(KEY_CHECK_TIME);
            else checkBeanReturnCode.checkTimestamp = DateUtils.getRightTime();
            JSONObject infoResult;
            // Server replies may nest the details under info; the stored form is flat, so the
            // top-level object is read instead.
            if(result.containsKey("info")){
                infoResult = result.getJSONObject("info");
            }else{
                infoResult = result;
            }
            // url, module and md5 are read without a presence check and become null when missing;
            // version keeps its empty-string default when absent.
            checkBeanReturnCode.downloadUrl = infoResult.getString(KEY_FIRMWARE_URL);
            if(infoResult.containsKey(KEY_VERSION))
             checkBeanReturnCode.version = infoResult.getString(KEY_VERSION);
            checkBeanReturnCode.module = infoResult.getString(KEY_MODULE);
            checkBeanReturnCode.md5 = infoResult.getString(KEY_MD5);
            if(infoResult.containsKey(KEY_RELEASE_NOTES))
             checkBeanReturnCode.releaseNotes = infoResult.getString(KEY_RELEASE_NOTES);
            if(infoResult.containsKey(KEY_FORCE_UPGRADE))
             checkBeanReturnCode.forceUpgrade = infoResult.getBoolean(KEY_FORCE_UPGRADE);
            if(infoResult.containsKey(KEY_IS_CANCEL))
             checkBeanReturnCode.cancelled = infoResult.getBooleanValue(KEY_IS_CANCEL);
            return checkBeanReturnCode;
        }

        /**
         * Writes the flat form with no info wrapper and no return code, so fromJson later reads it
         * through the top-level branch and leaves returnCode at -1.
         */
        public static JSONObject upgradeCheckBeanToJson(UpgradeCheckBean upgradeCheckBean) {
            if(upgradeCheckBean==null){
                Log.w(TAG,"your bean is null get null obj");
                return null;
            }
            JSONObject result = new JSONObject();
            result.put(KEY_CHECK_TIME,upgradeCheckBean.checkTimestamp);
            result.put(KEY_FIRMWARE_URL,upgradeCheckBean.downloadUrl);
            result.put(KEY_VERSION,upgradeCheckBean.version);
            result.put(KEY_MODULE,upgradeCheckBean.module);
            result.put(KEY_MD5,upgradeCheckBean.md5);
            result.put(KEY_RELEASE_NOTES,upgradeCheckBean.releaseNotes);
            result.put(KEY_FORCE_UPGRADE,upgradeCheckBean.forceUpgrade);
            result.put(KEY_IS_CANCEL,upgradeCheckBean.cancelled);
            return result;
        }

        @Override
        public String toString() {
            return "UpgradeCheckBean{" +
                    "checkTimestamp=" + checkTimestamp +
                    ", mDownloadUrl='" + downloadUrl + '\'' +
                    ", mVersion='" + version + '\'' +
                    ", mModle='" + module + '\'' +
                    ", mMd5='" + md5 + '\'' +
                    '}';
        }
    }

    /**
     * Downloads to file and then checks the file at local_path; callers pass the same path for
     * both, so the check reads the file just written.
     */
    private void downloadApk(final File file, final UpgradeCheckBean checkBean, final String local_path,
                             final DownloadCallback downloadCallback) {
        Log.i(tag,"download url:"+checkBean.downloadUrl);
        final FileDownloader downloader = new FileDownloader(checkBean.downloadUrl, downloadCallback);
        // Errors are only logged, so a failed download posts no event and the caller's
        // DownloadCallback is the only other signal.
        downloader.startDownloadFile(file, new RxObserver() {
            @Override
            public void onError(Throwable throwable) {
                downloader.removeCurrentProcessInterceptor();
                if(null!=throwable) throwable.printStackTrace();
                Log.w(tag,"on error in download apk");

            }

            @Override
            public void onComplete() {
                Log.i(tag,"download apk over");
            }

            // The interceptor is removed on both the success and error paths so the downloader's
            // progress hook does not outlive this download.
            @Override
            public void onNext(Object o) {
                downloader.removeCurrentProcessInterceptor();
                // The MD5 must match the server's before UpgradeEvent is posted; a mismatch only
                // logs and leaves the file on disk.
                if (!FileUtil.checkPathValid(local_path)) {
                    Log.w(tag, "file does not exist");
                    return;
                }
                File apk = new File(local_path);
                String local_md5 = Md5Utils.calculateMD5(apk);
                if (!local_md5.equals(checkBean.md5)) { //防止本地apk被其他程序篡改
                    Log.w(tag, "file may modified by other party," +
                            "local md5:" + local_md5+",server md5:"+checkBean.md5);
                    return;
                }
                Log.i(tag, "file is correct,upgrade after download");
                EventBus.getDefault().post(new UpgradeEvent(checkBean));
            }
        });
    }

    public void init() {
    }

    /**
     * Fetches the shared helper on first use and caches it in the field; later calls return the
     * cached one.
     */
    private DataBaseHelper getDbHelper() {
        if (null == dbHelper){
            Log.w(tag,"dbhelper is null get again");
            dbHelper=DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Emits the single bean and then completes, so the subscriber's onNext runs exactly once per
     * cancel.
     */
    private static void emitUpgradeBean(UpgradeCheckBean checkBean, ObservableEmitter emitter) {
        emitter.onNext(checkBean);
        emitter.onComplete();
    }

    /**
     * 验证本地是否存在有效安装包
     * @param checkBean UpgradeCheckBean
     * @return UpgradeCheckBean
     */
    private UpgradeCheckBean checkApkValid(IBaseActivity activity, UpgradeCheckBean checkBean) {
        //先验证md5是否正确，如果正确则跳安装
        String localApkFilePath = getLocalApkFilePath(checkBean.version);
        // The file must match the MD5 and be longer than 1024 bytes; e.g. a 1024-byte file with a
        // matching hash is still rejected and deleted.
        File apk = new File(localApkFilePath);
        if(!FileUtil.checkFileValid(localApkFilePath,checkBean.md5)||apk.length()<=1024){// 验证是否符合规范
            FileUtil.deleteFile(localApkFilePath); // 不符合规范就删除
            throw new AKStrException(ResourceUtils.getString(activity.getContext() , R.string.apk_is_broken));
        }
        return checkBean;
    }

    /***
     * 取消当前版本升级
     * @param checkBean Upgrade bean
     */
    public void cancelUpgrade(UpgradeCheckBean checkBean) {
        // Created and subscribed on io threads so the file delete and the database write in onNext
        // stay off the caller's thread.
        Observable.create((ObservableOnSubscribe<UpgradeCheckBean>) emitter ->
                emitUpgradeBean(checkBean, emitter)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).
                subscribe(new RxObserver() {
                    @Override
                    public void onError(Throwable throwable) {
                        if(null!=throwable) throwable.printStackTrace();
                        Log.w(tag,"cancel upgrade on error");
                    }

                    @Override
                    public void onNext(Object o) {
                        // The APK is deleted before the bean, which may carry cancelled set by the
                        // caller, is saved, so a later check does not find the file.
                        FileUtil.deleteFile(getLocalApkFilePath(checkBean.version));
                        updateCheckInfoIntoDB(checkBean);

                    }
                });
    }

    /***
     * 安装升级
     * @param checkBean upgrade checkbean
     * @param activity 事件源界面
     */
    public void ensureUpgrade(UpgradeCheckBean checkBean, IBaseActivity activity) {
        //先验证md5是否正确，如果正确则跳安装
            Observable.just(checkBean).map(bean->checkApkValid(activity ,bean)).subscribeOn(Schedulers.io())
                 .observeOn(Schedulers.io()).subscribe(new RxObserver<UpgradeCheckBean>() {
                 // An AKStrException from checkApkValid becomes a toast with its localized text;
                 // any other error is only logged.
                 @Override
                 public void onError(Throwable throwable) {
                     if(null!=throwable) {
                         throwable.printStackTrace();
                         if(throwable instanceof  AKStrException){
                             EventBusUtils.sendEvent(ToastEvents.newToastEvent(((AKStrException) throwable).des));
                         }
                     }
                     Log.w(tag,"ensure upgrade on error");
                 }

                 @Override
                 public void onNext(UpgradeCheckBean bean) {
                    // Reached only after checkApkValid passed, so the file at this path has just
                    // matched the MD5.
                    Context context = ContextBroadcaster.get();
                    Uri data = GardeRexUtils.getUriByFileProvider(context,
                            new File(getLocalApkFilePath(checkBean.version)));
                    Intent intent = new Intent();
                    // Needed because the install screen is started from a plain context rather
                    // than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Grants the installer read access to the content URI from the file provider;
                    // without it the installer cannot open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    String type = "application/vnd.android.package-archive";
                    Log.i(tag, "openFile Type:" + type);
                    intent.setDataAndType(data, type);
                     context.startActivity(intent);
                     // The bean is saved right after the installer opens, so the stored check info
                     // reflects this install attempt.
                     updateCheckInfoIntoDB(checkBean);
                 }
             });
    }

     /**
      * Returns the bean last saved by updateCheckInfoIntoDB, or null when there is no helper, no
      * row, or a null value column.
      */
     public UpgradeCheckBean getLastUpgradeCheckBean() {
        if (null == getDbHelper()){
            Log.w(tag,"db helper is null return null");
            return null;
        }

        UpgradeCheckBean upgradeCheckBean =
                getDbHelper().queryForObject(new DataBaseHelper.RowMapper<UpgradeCheckBean>() {
            @Override
            public UpgradeCheckBean mapRow(Cursor cursor, int i) {
                String check_json = cursor.getString(cursor.getColumnIndex("value"));
                // A row whose value is null counts as no saved check.
                if(null==check_json){
                    Log.w(tag,"nothing data check time");
                    return null;
                }
                return UpgradeCheckBean.fromJson(check_json);
            }
        }, "SELECT * FROM simple_data WHERE key=?",
                        new String[]{"check_upgrade"});
        if (null == upgradeCheckBean) {
            Log.w(tag,"data is null");
            return null;
        }
        return upgradeCheckBean;
    }

    /**
     * Joins the global cache path, the base name of the version and .apk; e.g. version "../x/2.1"
     * gives cache path + "2.1.apk".
     */
    public String getLocalApkFilePath(String version) {
        return FileUtil.getGlobalCachePath() + apkBaseName(version) + ".apk";
    }

    /**
     * File.getName keeps only the part after the last separator, so a version holding slashes
     * cannot point outside the cache folder.
     */
    private static String apkBaseName(String version) {
        return version == null ? null : new File(version).getName();
    }

    /**
     * Reuses a cached APK whose MD5 matches and posts UpgradeEvent at once; a missing or
     * mismatched file is downloaded again to the same path.
     */
    public void startApkDownloadTask(UpgradeCheckBean checkBean , DownloadCallback callback) {
        //先判断本地文件是否已经存在
        final String local_path = getLocalApkFilePath(checkBean.version);
        if (FileUtil.checkPathValid(local_path)) {
            //文件已经存在，先比较md5
            File apk = new File(local_path);
            Log.w(tag, "file had exist");
            String local_md5 = Md5Utils.calculateMD5(apk);
            // A mismatched file is deleted first so the download writes a fresh file rather than
            // reusing the bad one.
            if (!local_md5.equals(checkBean.md5)) {
                //本地文件被其他程序篡改，删除后重新下载
                apk.delete();
                downloadApk(new File(local_path), checkBean, local_path, callback);
            } else {
                //md5相同，文件下载过程中没有问题，可以直接升级
                Log.i(tag, "file is correct, do not need download upgrade it directly");
                EventBus.getDefault().post(new UpgradeEvent(checkBean));
            }
        } else {
            Log.i(tag, "file doesn't exist,so start download it");
            downloadApk(new File(local_path), checkBean, local_path, callback);
        }
    }

    /**
     * Updates the check_upgrade row if it exists and inserts it otherwise, so the table holds at
     * most one such row written here.
     */
    public void updateCheckInfoIntoDB(UpgradeCheckBean checkBean){
        if(getDbHelper().isExistsByField("simple_data",
                "key","check_upgrade")){
            getDbHelper().update("simple_data", buildUpgradeValues(checkBean),
                    "key=?",
                    new String[]{"check_upgrade"});
        }else{
            getDbHelper().insert("simple_data",buildUpgradeValues(checkBean));
        }
    }

    /**
     * Stores the bean as the flat JSON text from upgradeCheckBeanToJson under the fixed key
     * check_upgrade.
     */
    private ContentValues buildUpgradeValues(UpgradeCheckBean checkBean) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key","check_upgrade");
        JSONObject json = UpgradeCheckBean.upgradeCheckBeanToJson(checkBean);
        // json is null only for a null bean, so checkBean must not be null here.
        contentValues.put("value",json.toJSONString());
        return contentValues;
    }
}

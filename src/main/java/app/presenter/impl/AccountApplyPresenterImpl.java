/*
 * Drives an account-application form: it checks the fields the view exposes, gets a request id for
 * SMS verification from the app server, runs a countdown, turns chosen photos into three cached
 * image files and posts everything as one application. The SMS path runs getSmsVerifyCode, then
 * getSmsVerifyCodeObservable, then getRequestId on an io thread, and stores the returned id in
 * reqId. startCommit later checks the form in screen order and hands off to submitApply, which
 * builds ApplyParams, calls doAccountApply and ends in handleApplyResult. For images,
 * setCurrentSetImageType must be called first, because the type chooses both the cache file
 * written and the view slot that shows it. reqId, currentSetImageType and waitingSmsCode are
 * shared between io and main threads.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.RestfulResult;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ImageUtil;
import ak.retrofit.AccountApplyService;
import ak.retrofit.RetrofitUtil;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import app.resources.Md5Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import presenters.AccountApplyPresenter;
import presenters.IdNumberCheckPresenter;

import rx.RxObserver;

import views.AccountApplyView;

import app.im.BroadcastActions;
import app.im.ContextBroadcaster;
import ak.im.sdk.manager.EnterpriseManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class AccountApplyPresenterImpl implements AccountApplyPresenter {


    /**
     * The only UI channel; every check reads the view's current field values rather than cached
     * copies.
     */
    private  AccountApplyView view;

    /**
     * Delegate for ID number checks, built with the same view; startCommit treats its short result
     * 0 as a pass.
     */
    private IdNumberCheckPresenter idNoChecker;

    private String tag ="IAccountApplyPresenterImpl";

    /**
     * Start value of the countdown; the loop emits 60 down to 0, which is 61 ticks about one
     * second apart.
     */
    private int countDownSeconds =60;
    /**
     * Kept so cancelCountDownTimer, and through it destroy, can dispose the running countdown
     * subscription.
     */
    private RxObserver countDownObserver;
    /**
     * True from the moment a countdown starts until its loop finishes; getSmsVerifyCode refuses
     * new requests while it is set. volatile plus the synchronized accessors make the io-thread
     * write visible to the main thread.
     */
    private volatile  boolean waitingSmsCode;


    /**
     * 1 means ID front, 2 ID back, 3 organization certificate; -1 (the start value) or any other
     * value selects no file and no image slot.
     */
    private short currentSetImageType;

    /**
     * Request id from the SMS step; null until getSmsVerifyCode succeeds, and startCommit treats
     * empty as "no code requested yet" when SMS service is on.
     */
    private String reqId=null;

    public AccountApplyPresenterImpl(AccountApplyView view) {
        this.view =view;
        currentSetImageType = -1;
        idNoChecker = new IdNumberCheckPresenterImpl(view);
    }

    private synchronized boolean isWaitingSmsCode(){
        return  waitingSmsCode;
    }

    private synchronized void setWaitingSmsCode(boolean waitingSmsCode){
        this.waitingSmsCode = waitingSmsCode;
    }

    @Override
    public void cancelCountDownTimer() {
        if(countDownObserver!=null&&!countDownObserver.isDisposed()){
            countDownObserver.dispose();
        }
    }

    @Override
    public boolean checkAccount() {
       // Reads the phone field from the view, not any argument, so getSmsVerifyCode checks the
       // field even when it is passed a number.
       return !TextUtils.isEmpty(view.getPhoneNumber());
    }


    @Override
    public boolean checkGander() {
        return !TextUtils.isEmpty(view.getGender());
    }

    @Override
    public short checkIDNO() {
        // Returns the delegate's code unchanged; any nonzero value makes startCommit stop without
        // a toast of its own.
        return idNoChecker.checkIDNO();
    }

    @Override
    public boolean checkName() {
        return !TextUtils.isEmpty(view.getName());
    }

    @Override
    public boolean checkOrgName() {
        return !TextUtils.isEmpty(view.getOrgName());
    }

    @Override
    public boolean checkPassword() {
        return !TextUtils.isEmpty(view.getPassword());
    }

    @Override
    public boolean checkSmsVerifyCode() {
        return !TextUtils.isEmpty(view.getSmsVerifyCode());
    }

    /**
     * Cancels the countdown first, then removes each of the three cached image files that exists.
     */
    private void deleteCachedImages(Long aLong){
         cancelCountDownTimer();
        File idFront = getIDFrontFile();
        if (idFront != null && idFront.exists()) {
            idFront.delete();
        }
        File idBack = getIDBackFile();
        if (idBack != null && idBack.exists()) {
            idBack.delete();
        }
        File orgname = getOrgNameFile();
        if (orgname != null && orgname.exists()) {
            orgname.delete();

        }
    }

    @Override
    public void destroy() {
        // resources clean

        Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).subscribe((aLong) -> {
            deleteCachedImages(aLong);
        });


    }

    @Override
    public Observable<RestfulResult> doAccountApply(ApplyParams params) {


        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        Server  srv = AppConfigManager.getInstance().getServer();
        sb.append(srv.getAppSrvHost());
        sb.append(":");
        sb.append(srv.getAppSrvPort());
        sb.append("/app/");
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(sb.toString(),AppConfigManager.getInstance().getAccessToken(),false);
        // Lets OkHttp retry the request after connection-level failures.
        builder.retryOnConnectionFailure(true);


        OkHttpClient okHttpClient = builder.build();
        // The RxJava2 call adapter is what lets the service method return an Observable that
        // submitApply can flatMap.
        AccountApplyService applyService = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(sb.toString())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(RetrofitUtil.getAKGsonConvertFactory())
                .build().create(AccountApplyService.class);


        ArrayList<File> files = new ArrayList<>(11);
        files.add(getIDFrontFile());
        files.add(getIDBackFile());
        files.add(getOrgNameFile());

        // A raw map holds both image parts and text fields. Each image key closes the quoted name
        // and adds a filename attribute, e.g. Filedata"; filename="<cache file name>; the three
        // keys stay distinct because the cache names differ ("idfront-…", "idback…", "org…").
        Map fileMap = new HashMap<>();

        File org = getIDFrontFile();
        okhttp3.RequestBody requestBody = RetrofitUtil.generateImageFileRequestBody(org,null);
        fileMap.put("Filedata\"; filename=\""+org.getName(), requestBody);

        org = getIDBackFile();
        requestBody =  RetrofitUtil.generateImageFileRequestBody(org,null);
        fileMap.put("Filedata\"; filename=\""+org.getName(), requestBody);

        org = getOrgNameFile();
        requestBody =  RetrofitUtil.generateImageFileRequestBody(org,null);
        fileMap.put("Filedata\"; filename=\""+org.getName(), requestBody);


        // Text fields are wrapped under the server's field names; "name" carries the nickname and
        // "group" the organization name.
        fileMap.put("reqid",RetrofitUtil.generatePostParamsRequestBody(params.getReqId()));
        fileMap.put("smscode",RetrofitUtil.generatePostParamsRequestBody(params.getSMSCode()));
        fileMap.put("password",RetrofitUtil.generatePostParamsRequestBody(params.getPassword()));
        fileMap.put("name",RetrofitUtil.generatePostParamsRequestBody(params.getNickname()));
        fileMap.put("sex",RetrofitUtil.generatePostParamsRequestBody(params.getGander()));
        fileMap.put("group",RetrofitUtil.generatePostParamsRequestBody(params.getGroup()));
        fileMap.put("id_card",RetrofitUtil.generatePostParamsRequestBody(params.getIDNO()));
        fileMap.put("remark",RetrofitUtil.generatePostParamsRequestBody(params.getRemark()));

        // Nothing is sent until the returned Observable is subscribed, which submitApply does
        // inside flatMap.
        return applyService.apply("applyuser",fileMap);
    }

    @Override
    public File getCurrentSetImageFile() {

        // Maps the current type to its cache file; an unknown type logs a warning and yields null.
        File ret = null;
        short type = getCurrentSetImageType();
        if(type==1){
            ret = getIDFrontFile();
        }else if(type == 2){
            ret = getIDBackFile();
        }else if(type == 3){
            ret = getOrgNameFile();
        }else{
            Log.w(tag,"unknow type");
        }

        return ret;
    }

    @Override
    public short getCurrentSetImageType() {
        return currentSetImageType;
    }

    @Override
    public File getIDBackFile() {
        // Builds a new File on each call from a path recomputed each time, so the three getters
        // agree with startCommit and doAccountApply only while the cache path and resource stay
        // unchanged.
        return new File(getIDBackFileName());
    }

    @Override
    public String getIDBackFileName() {
        // Path is the global cache path + "idback" + BroadcastActions.suffix + the MD5 of the
        // configured resource string, so the name is tied to that resource value.
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.getGlobalCachePath());
        sb.append("idback");
        sb.append(BroadcastActions.suffix);
        sb.append(Md5Utils.MD5Encode(AppConfigManager.getInstance().getResource()));
        return sb.toString();
    }

    @Override
    public File getIDFrontFile() {
        return new File(getIDFrontFileName());
    }

    @Override
    public String getIDFrontFileName() {
        // Same scheme as the back image but with "idfront-", an extra dash before the suffix;
        // startCommit and doAccountApply both find the file by this exact name.
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.getGlobalCachePath());
        sb.append("idfront");
        sb.append("-");
        sb.append(BroadcastActions.suffix);
        sb.append(Md5Utils.MD5Encode(AppConfigManager.getInstance().getResource()));
        return sb.toString();

    }

    @Override
    public File getOrgNameFile() {
        return new File(getOrgNameFileName());
    }

    @Override
    public String getOrgNameFileName() {
        // Same scheme with the prefix "org"; this file holds the organization certificate image.
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.getGlobalCachePath());
        sb.append("org");
        sb.append(BroadcastActions.suffix);
        sb.append(Md5Utils.MD5Encode(AppConfigManager.getInstance().getResource()));
        return sb.toString();
    }

    @Override
    public String getRequestId(String phoneNum) throws Throwable {

        // Blocks on network I/O; in this class it is reached only through
        // getSmsVerifyCodeObservable, whose subscribers run it on the io scheduler.
        Server  srv = AppConfigManager.getInstance().getServer();
        // discover server first
        Observable discover;

        // An effective stored server is wrapped in a one-item Observable; otherwise discovery
        // starts against the current enterprise's discover IP.
        if(srv.isEffective()) {
            discover = Observable.create(emitter -> {
                emitter.onNext(srv);
                emitter.onComplete();
            });
        }else{
            discover = AppConfigManager.getInstance().startDiscover(
                    EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP,
                    true,true);
        }
        // A null discovery Observable is the only failure raised at this point, carrying the
        // generic operation-failed message.
        if(discover==null){
            Throwable throwable = new Throwable(StringUtils.getStrByResId(R.string.net_err_op_failed));
            throw throwable;

        }

        // Subscribed without callbacks or waiting; the URL below reads the server from
        // AppConfigManager again, not from the discovery result.
        discover.subscribe();



        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        sb.append(":");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        sb.append("/app/applyuser");
        sb.append("?");
        sb.append("phonenumber="+phoneNum);
        Log.i(tag,"get sms verf reqid url:"+sb.toString());



        // Blocking GET with a 10 000 ms timeout; a null result becomes a Throwable carrying the
        // localized SMS-send-failed text.
        byte[] data = HttpURLTools.getBytesFromHttpsUrl(sb.toString(),10 * 1000, null, null);
        if(data == null){
            Log.d(tag,"get user:" + phoneNum+" 's sms verf reqid failed,bytes is null");
            Throwable throwable = new Throwable(StringUtils.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
          throw throwable;
        }
        String result = new String(data);
        JSONTokener jsonTokener = new JSONTokener(result);
        JSONObject jsonObject;



        // return_code starts at -1, so any read failure (JSON that is not an object, a missing
        // key) is caught, printed, and then reported below as a failure with whatever description
        // was read, possibly null.
        int return_code=-1;
        String description = null;
        String reqId = null;
        try {
            jsonObject = (JSONObject)jsonTokener.nextValue();
            return_code = jsonObject.getInt("return_code");
            description = jsonObject.getString("description");
            reqId = jsonObject.getString("reqid");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Only return code 0 yields the reqid; any other code throws with the server's description
        // as the message, which getSmsVerifyCode shows as a toast.
        if (return_code != 0) {

            Log.i(tag, "we get return code not 0 in getting sms verification code,return code:"+return_code+",des:"+description+",reqid:"+reqId);
            throw new Throwable(description);
        }else{
            Log.i(tag, "we get return code  0 in getting sms verification code,return code:"+return_code+",des:"+description+",reqid:"+reqId);
        }

        return   reqId;


    }

    @Override
    public void getSmsVerifyCode(String phoneNumber) {

        // Rejects a second request while a countdown is still running.
        if(isWaitingSmsCode()==true){
            Log.w(tag,"is waiting sms code pls wait");
            return;
        }

        if(!checkAccount()){
            view.showToastView(StringUtils.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        Log.i(tag,"will send sms to this phone:"+phoneNumber);
        // The SMS button stays disabled until the request succeeds or fails; both outcomes
        // re-enable it.
        view.disableSMSCodeView();

       getSmsVerifyCodeObservable(phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<String>() {

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from getRequestId arrive on the main thread, so their message,
                        // server description or localized text, goes straight into the toast.
                        if(e!=null){
                            view.enableSMSCodeView();
                            view.showToastView(e.getMessage());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNext(String s) {
                        // An empty id is treated as an unknown failure and leaves the stored reqId
                        // unchanged.
                        if(TextUtils.isEmpty(s)){
                            Log.w(tag,"some unknow exception happen");
                            view.enableSMSCodeView();
                            view.showToastView(StringUtils.getStrByResId(R.string.unkown_excp));
                        }else{
                            // Stored for startCommit, which requires it when SMS service is on,
                            // and for submitApply, which sends it.
                            reqId = s;

                            view.enableSMSCodeView();

                            //内网版不提供短信验证服务
                            if(!AppConfigManager.isSupportSmsService()) {
                                Log.w(tag,"internal version return");
                                return;
                            }

                            // Set before the countdown is subscribed, so repeated taps are
                            // rejected at once; it is cleared only on the io thread after the loop
                            // has emitted 0. With SMS service off the method returns above,
                            // storing reqId but running no countdown.
                            setWaitingSmsCode(true);
                            countDownObserver = new RxObserver<Integer>() {
                                @Override
                                public void onComplete() {
                                    Log.i(tag,"on complete");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if(e!=null) e.printStackTrace();
                                    Log.w(tag,"count down exception");
                                }

                                @Override
                                public void onNext(Integer i) {

                                    // Each tick, 60 down to 0, is passed to the view's SMS button
                                    // text update on the main thread.
                                    view.updateGetSmsCodeText(i);
                                }
                            };
                            Observable.create(emitter -> {

                                // Blocking loop on an io thread: emit 60, sleep 1 s, …, emit 0,
                                // sleep 1 s. The flag therefore clears about 61 s after the start.
                                // An interrupted sleep is printed and the loop goes on.
                                for(int i = countDownSeconds;i>=0;i--){
                                    emitter.onNext(i);
                                    //休眠1秒
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                emitter.onComplete();
                                setWaitingSmsCode(false);
                            }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(countDownObserver);

                        }
                    }
                });
    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(String phoneNumber) {
        // Wraps the blocking getRequestId so it runs on whatever scheduler the subscriber picks; a
        // thrown Throwable becomes onError, and nothing is emitted.
        return Observable.create((ObservableEmitter<String> emitter) -> {
            String ret;
            try {
                ret = getRequestId(phoneNumber);
            } catch (Throwable e) {
                e.printStackTrace();
                emitter.onError(e);
                ret = null;
                return;
            }
            // On success, emits the single id and completes; submitApply's map and
            // getSmsVerifyCode's onNext consume it.
            emitter.onNext(ret);
            emitter.onComplete();
        });

    }

    @Override
    public void handleApplyResult(RestfulResult restfulRet) {
        // The dialog closes for both outcomes. Code 0 finishes the screen, then opens the query
        // screen with the phone and ID number read from the view. Any other code toasts the
        // server's description.
        Log.i(tag,"account apply result:"+restfulRet);
        view.dismissCommitDialog();
        if(restfulRet.getReturnCode()==0){

            view.finishActivity();
            view.intentToQueryActivity(view.getPhoneNumber(),view.getIDNO());

        }else{
            view.showToastView(restfulRet.getDescription());
        }


    }

    @Override
    public void handleSelectCountry(String country, String phoneBill, String countryCode) {
       // Stores the selection in AppConfigManager and shows the calling code; phoneBill "86"
       // displays "(+86)".
       AppConfigManager.getInstance().setCountryDate(phoneBill, country, countryCode);
       view.setCountryTxt("(+"+phoneBill+")");
    }

    /**
     * Resolves the Uri to a file path with FileUtil; a null or empty path becomes an error,
     * otherwise the path is emitted once.
     */
    private static void emitImagePath(  Uri data,ObservableEmitter emitter){
        String path = FileUtil.getPath(ContextBroadcaster.get(), data);
        if (TextUtils.isEmpty(path)) {
            Exception e = new Exception("error path");
            emitter.onError(e);
            return;
        }
        emitter.onNext(path);
        emitter.onComplete();

    }

    private void handleImagePath(String path){
        handleSomethingAfterChooseImage(path);
    }
    @Override
    public void handleSomethingAfterChooseImage(Uri data) {
        // Path resolution runs on io. The main thread then hands the path to the String overload,
        // which starts its own io job. Failures are only logged.
        Observable.<String>create(emitter -> {
            emitImagePath(data,emitter);
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((String path) -> {
            handleImagePath(path);
        }, (Throwable e) -> {
            Log.w(tag, "choose image failed:" + e.getMessage());
        });

    }




    /**
     * Must be set to 1, 2 or 3 before an image is chosen, and left unchanged until that image is
     * shown.
     */
    @Override
    public void setCurrentSetImageType(short type) {
        this.currentSetImageType = type;
    }

    /**
     * Reads the bitmap, scales it by branch, rotates it, saves it to destImageFile and emits it. A
     * 1920x1080 photo exceeds 1280 wide and takes the first branch (1280, 720). A 1000x600 photo
     * passes the first test and reaches the second (width above 720), which calls zoomBitmap with
     * (720, 1280). A 640x480 photo is left as is.
     */
    private void compressAndSaveImage(String rawImagePath,File destImageFile,final ObservableEmitter emitter){
        Bitmap bm = FileUtil.readBitmapFromLocalFile(rawImagePath);

        Log.i(tag,"bitmap w:"+bm.getWidth()+",h:"+bm.getHeight());
        int rawBitmapWidth = bm.getWidth();
        int rawBitmapHeight = bm.getHeight();
        if(rawBitmapWidth>1280||rawBitmapHeight>720){
            bm = ImageUtil.zoomBitmap(bm,1280,720);
        }else if(rawBitmapWidth>720||rawBitmapHeight>1280){
            bm = ImageUtil.zoomBitmap(bm,720,1280);
        }

        Log.i(tag,"after scale bitmap w:"+bm.getWidth()+",h:"+bm.getHeight());

        // Rotation uses the raw dimensions, not the scaled ones: a 1080x1920 photo is zoomed by
        // the first branch and then rotated 90 degrees.
        if(rawBitmapWidth<rawBitmapHeight){
            bm=ImageUtil.rotaingImageView(90, bm);
        }

        // The file is written before the bitmap is emitted, so once the view shows the image,
        // startCommit's path check for that type can pass.
        ImageUtil.saveImage(bm, destImageFile.getAbsolutePath());
        emitter.onNext(bm);
        emitter.onComplete();
    }

    private void showImage(Bitmap bitmap){
        // The type is read when the io work finishes; if it changed since destImageFile was
        // picked, the image lands in a different slot than the file that was written.
        short type = getCurrentSetImageType();
        if (type == 1) {
            view.setIDFrontImage(bitmap);
        } else if (type == 2) {
            view.setIDBackImage(bitmap);
        } else if (type == 3) {
            view.setOrgCertifyImage(bitmap);
        }else{
            Log.w(tag,"other type ,ignore");
        }
    }

    @Override
    public void handleSomethingAfterChooseImage(String rawImagePath){
        // The destination is fixed here from the current type; a type outside 1 to 3 gives null,
        // and the compress job then ends in the error log.
        File destImageFile = getCurrentSetImageFile();
        Observable.create(emitter -> {
            compressAndSaveImage(rawImagePath,destImageFile,emitter);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    showImage((Bitmap) bitmap);

                }, (Throwable e) -> {
                    Log.w(tag, "compress image failed:" + e.getMessage());
                });
    }


    @Override
    public void startCommit() {


        // The checks run in screen order and stop at the first failure with a toast.
        if(!checkAccount()){
            view.showToastView(StringUtils.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        //校验短信验证码
        if(AppConfigManager.isSupportSmsService()!=true) {
        }else{


            // Only with SMS service on: a request id must exist, the code field must be non-empty,
            // and it must have at least 4 characters, so "123" is rejected.
            if(TextUtils.isEmpty(reqId)) {
                view.showToastView(StringUtils.getStrByResId(R.string.pls_get_sms_ver_code));
                return;
            }
            if(checkSmsVerifyCode()!=true) {
                view.showToastView(StringUtils.getStrByResId(R.string.sms_ver_code_not_null));
                return;
            }
            if(view.getSmsVerifyCode().length()<4){
                view.showToastView(StringUtils.getStrByResId(R.string.sms_ver_code_is_illegal));
                return;
            }

        }
        if(checkPassword()!=true){
            view.showToastView(StringUtils.getStrByResId(R.string.passwd_not_null));
            return ;
        }else{
            // Length must be 6 to 15 inclusive; 5 or 16 characters get the length toast.
            int len = view.getPassword().length();
            if(len>=6&&len<=15){

            }else{
                view.showToastView(StringUtils.getStrByResId(R.string.pwd_length_less));
                return;
            }
        }
        if(checkName()!=true){
            view.showToastView(StringUtils.getStrByResId(R.string.nickname_not_null));
            return;
        }
        String name  = view.getName();
        // Names longer than 5 characters fail first; otherwise every character must fall in U+4E00
        // to U+9FA5, so Latin letters, digits or spaces fail.
        if(name.length()>5){
            view.showToastView(StringUtils.getStrByResId(R.string.name_len_overflow));
            return ;
        }else if(!name.matches("[\\u4e00-\\u9fa5]+")){
             view.showToastView(StringUtils.getStrByResId(R.string.name_should_be_chinese_word));
             return ;
        }
        if(checkGander()){

        }else{
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_gander));
            return ;
        }

        // A nonzero result from the ID checker stops the commit with no toast from this method.
        if(checkIDNO()!=0){

            return ;
        }





        if(checkOrgName()!=true){
            view.showToastView(StringUtils.getStrByResId(R.string.org_name_should_not_be_empty));
            return ;
        }

        //如果用户字数超过上限
        int length = view.getRemark().length();
        // A remark longer than 100 characters fails, and the localized message is formatted with
        // the actual length, e.g. 120.
        if(length>100){
            String err =  StringUtils.getStrByResId(R.string.apply_info_remark_overflow_hint);
            view.showToastView(String.format(err,length));
            return;
        }


        //image
        if(FileUtil.checkPathValid(getIDFrontFileName())!=true){

            // The images are checked in order front, back, organization, each at its exact cache
            // path as judged by FileUtil.checkPathValid.
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_id_front));
            return ;
        }

        if(FileUtil.checkPathValid(getIDBackFileName())!=true){
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_id_back));
            return ;
        }
        if(FileUtil.checkPathValid(getOrgNameFileName())!=true){
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_org_certify));
            return ;
        }


        // The dialog is shown before the async submit; handleApplyResult dismisses it on a server
        // reply, and the error path calls refreshViewAfterFailed instead.
        view.showCommitDialog();
        submitApply();


    }

    /**
     * First step of submitApply when SMS service is on: emits the stored reqId once.
     */
    private void emitReqId(ObservableEmitter emitter){
        emitter.onNext(reqId);
        emitter.onComplete();
    }

    private ApplyParams buildAccountApplyParams(String reqid){
        // Overwrites the field with the id actually sent; with SMS service off, that is the one
        // fetched during submit.
        reqId = reqid;

        ApplyParams params = ApplyParams.newBuilder();
        String account = view.getPhoneNumber();

        String code = view.getSmsVerifyCode();
        String password = view.getPassword();
        String name = view.getName();
        String gander = view.getGender();
        String idcard = view.getIDNO();
        String org = view.getOrgName();
        String remark = view.getRemark();
        //set params;
        params.setReqid(reqId)
                .setSMSCode(code)
                .setPassword(password)
                .setNickname(name)
                .setGander(gander)
                .setGroup(org)
                .setIDNO(idcard)
                .setRemark(remark)
        ;
        return params;
    }

    /**
     * With SMS service on, the id from the earlier SMS step is reused; otherwise a new one is
     * fetched from the server now, since no code was requested.
     */
    private void submitApply(){
        final String phoneNum = view.getPhoneNumber();
        Observable<String> first;
        //外网版本需要validate reqid;
        if(AppConfigManager.isSupportSmsService()){
            first = Observable.create((emitter)->{emitReqId(emitter);});
        }else{
            first = getSmsVerifyCodeObservable(phoneNum);

        }

       // Chain: id, then ApplyParams built from view fields, then the multipart POST, then the
       // result on main. subscribeOn applies to the whole upstream wherever it sits, so the id
       // fetch, the param building and the POST all run on io.
       first.map((String reqid)->{
           return buildAccountApplyParams(reqid);
        }).flatMap((ApplyParams params)->{
            return doAccountApply(params);
        }).observeOn(AndroidSchedulers.mainThread())
         .subscribeOn(Schedulers.io())
         .subscribe(new RxObserver<RestfulResult>() {
             @Override
             public void onComplete() {

             }

             @Override
             public void onError(Throwable e) {
               // Any failure in the chain, whether id fetch, param building or POST, ends here:
               // the view is refreshed first, then the message is toasted.
               view.refreshViewAfterFailed();
                 if(e!=null){
                     e.printStackTrace();
                     view.showToastView(e.getMessage());
                 }

             }

             @Override
             public void onNext(RestfulResult result) {
               handleApplyResult(result);
             }
         });
    }

    @Override
    public String verifySmsCodeValidity(String reqId, String smsCode) {
        // Synchronous POST to /app/register_verify_smscode with the form body reqid=…&smscode=…;
        // only the reqid is logged below.
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        sb.append(":");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        sb.append("/app/register_verify_smscode");
        Log.d(tag,"get sms verification code verifying result url:"+sb.toString());

        StringBuilder postData = new StringBuilder();
        postData.append("reqid=");
        postData.append(reqId);
        postData.append("&smscode=");
        postData.append(smsCode);

        // the sms code is kept out of the log
        Log.i(tag,"before http post,its data is :reqid="+reqId);
        String result = HttpURLTools.sendHttpsPost(sb.toString(),postData.toString());
        // Results: "failure_server_excp" for a null or empty response, "failure" when the JSON
        // cannot be read, "success" for return code 0, and otherwise the server's description.
        if(result==null||result.isEmpty()){
            Log.d(tag,"get verify result failed,bytes is null");
            return "failure_server_excp";
        }

        JSONTokener jsonTokener = new JSONTokener(result);
        JSONObject jsonObject = null;

        int return_code;
        String description;

        try {
            jsonObject = (JSONObject) jsonTokener.nextValue();
            return_code = jsonObject.getInt("return_code");
            description = jsonObject.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
            return "failure";
        } catch (Exception e) {
            e.printStackTrace();
            return "failure";
        }
        if (return_code == 0) {
            Log.d(tag, "we get return code  0 in getting sms verification code,return code:"+return_code+",des:"+description);
            return "success";
        }
        Log.d(tag, "we get return code not 0 in getting sms verification code,return code:"+return_code+",des:"+description);
        return description;
     }

}

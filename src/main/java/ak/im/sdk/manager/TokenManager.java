/*
 * Obtains upload tokens for file transfers by sending a custom request stanza over the shared XMPP
 * connection and waiting for the reply with the same stanza id, with one such round trip per
 * storage backend request class. Each FromServer method returns the protobuf response when its
 * return code is 0, throws TokenException when the server reports a non-zero code, and returns
 * null when there is no connection, no reply within the reply timeout, a reply of another type, or
 * any other exception. The String-returning wrappers reduce a response to its token string.
 * getLocalQiNiuToken is the exception: it builds a signed token locally, with no server call.
 */
package ak.im.sdk.manager;

import ak.im.module.TokenException;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.smack.AliyunfsTokenRequest;
import ak.smack.QiniuTokenRequest;
import ak.smack.S3TokenRequest;
import ak.smack.SeaweedfsFreeTokenRequest;
import ak.smack.SeaweedfsTokenRequest;
import ak.smack.UploadTokenRequest;
import ak.smack.UserIqFromTo;

import android.util.Base64;

import com.asim.protobuf.Garderex;
import com.google.gson.JsonObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;

public enum TokenManager {
    Singleton;
    private String tag = TokenManager.class.getSimpleName();

    public static TokenManager getSingleton() {
        return Singleton;
    }

    /**
     * Validity sent with the UploadTokenRequest and QiniuTokenRequest requests: 1000 * 60 * 60 *
     * 24 * 7 = 604,800,000 ms, which is seven days.
     */
    private static final long tokenValidityMillis = 1000L * 60 * 60 * 24 * 7;


    private int retryCount = 3;

    /**
     * Returns null both when the server call fails quietly and when no connection exists; a
     * non-zero server return code reaches the caller as TokenException instead.
     */
    public String getUploadToken(String fileName , Garderex.ChatType chatType , long fileLength ,boolean requestPermission,String peer,int fileNum){
            Garderex.GetUploadToketResponse result = getUploadTokenFromServer(fileName, chatType, fileLength,requestPermission,peer,fileNum);
            if (null == result ) {
                //获取失败
                return null;
            }
            return result.getUploadToken();
    }

    /**
     * The request carries both the bucket and the peer, so with requestpermission set the peer is
     * sent twice, once as the bucket and once as itself.
     */
    public Garderex.GetUploadToketResponse getUploadTokenFromServer(String fileName , Garderex.ChatType chatType , long fileLength,
                                                                    boolean requestpermission, String peer, int fileNum) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (null == conn) {
            Log.w(tag,"connection is null");
            return null;
        }
        String fileBucket;
        // A permission request targets the peer's bucket; every other upload goes to the bucket
        // configured for the app.
        if(requestpermission){
            fileBucket=peer;
        }else{
            fileBucket= AppConfigManager.getInstance().getFileBucketName();
        }
        UserIqFromTo userIqFromTo = UserManager.getIQFromTo();
        UploadTokenRequest tokenRequest = new UploadTokenRequest(tokenValidityMillis,fileBucket,fileName, chatType, fileLength,userIqFromTo,requestpermission,peer,fileNum);
        // The collector is registered before sending so that a reply arriving quickly is not lost;
        // it matches only the stanza carrying this request's id.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(tokenRequest.getStanzaId()));
        try {
            conn.sendStanza(tokenRequest);
            // Blocks for up to the Smack default reply timeout and yields null on timeout, which
            // falls through to the null return below.
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // The reply is parsed into the same request class, and its response payload is read
            // from it; any other stanza type is treated as no answer.
            if (result instanceof UploadTokenRequest) {
                UploadTokenRequest uploadTokenRequest = (UploadTokenRequest) result;
                Garderex.GetUploadToketResponse responseIq = uploadTokenRequest.getmResponse();
                // TokenException is thrown without a throws clause, so it is unchecked; it carries
                // the server's result so callers can tell a refusal from a network failure.
                if(responseIq.getResult().getReturnCode()!=0) throw new TokenException(responseIq.getResult());
                return responseIq;
            }
        } catch (TokenException e){
            throw e;
        } catch (Exception e) {
            Log.w(tag,"get token failed");
            e.printStackTrace();
        } finally {
            // Runs on every path, including the rethrow, so the connection does not keep a
            // collector for a reply that will never be read.
            collector.cancel();
        }
        return null;
    }

    /**
     * requestPermission is always false here; isVoiceMessage is passed in the isMgrRequest
     * position and peer in the fileName position, so a voice message uses peer as its bucket.
     */
    public String getFreeQiNiuUploadToken(Garderex.RecordType recType, long fileLength,boolean isVoiceMessage,String peer) {
        Garderex.GetUploadToketResponse result = getFreeQiNiuUploadTokenFromServer(recType, fileLength,false
                ,isVoiceMessage,peer);
        if(null==result) return null;
        return result.getUploadToken();
    }

    /**
     * Plain form: not a voice message and an empty peer, so the configured bucket is used.
     */
    public String getFreeQiNiuUploadToken(Garderex.RecordType recType, long fileLength){
        return getFreeQiNiuUploadToken(recType,fileLength,false,"");
    }

    /**
     * Equivalent to getUploadTokenByFree(false, false, "").
     */
    public String getUploadTokenByFree(){
        return getUploadTokenByFree(false);
    }

    /**
     * The flag is forwarded as isUploadDump, which reaches the server call as requestPermission.
     */
    public String getUploadTokenByFree(boolean requestPermission){
        return getUploadTokenByFree(requestPermission,false,"");
    }

    /**
     * Always asks for a LogRecord token with file length 0; isMgrReq together with fileName
     * selects a caller-given bucket.
     */
    public String getUploadTokenByFree(boolean isUploadDump, boolean isMgrReq, String fileName){
        Garderex.GetUploadToketResponse result = getFreeQiNiuUploadTokenFromServer(Garderex.RecordType.LogRecord,0,isUploadDump,isMgrReq,fileName);
        if(null==result) return null;
        return result.getUploadToken();
    }

    /**
     * Same request and reply flow as getUploadTokenFromServer, but with a QiniuTokenRequest keyed
     * by record type rather than chat type.
     */
    public Garderex.GetUploadToketResponse getFreeQiNiuUploadTokenFromServer(Garderex.RecordType recType, long fileLength, boolean requestPermission,
                                                                       boolean isMgrRequest, String fileName) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (null == conn) {
            Log.w(tag,"connection is null");
            return null;
        }
        String fileBucket;
        //通过管理程序请求时使用传入的bucket，其他使用普通bucket
        if(isMgrRequest) fileBucket=fileName;
        else fileBucket= AppConfigManager.getInstance().getFileBucketName();

        UserIqFromTo userIqFromTo = UserManager.getIQFromTo();
        // fileName is sent both as the bucket (for manager requests) and as its own field, so the
        // server receives it in either mode.
        QiniuTokenRequest tokenRequest = new QiniuTokenRequest(tokenValidityMillis,fileBucket,recType,fileLength,userIqFromTo,isMgrRequest,fileName,requestPermission);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(tokenRequest.getStanzaId()));
        try {
            conn.sendStanza(tokenRequest);
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result instanceof QiniuTokenRequest) {
                QiniuTokenRequest uploadTokenRequest = (QiniuTokenRequest) result;

                Garderex.GetUploadToketResponse responseIq = uploadTokenRequest.getmResponse();
                if(responseIq.getResult().getReturnCode()!=0) throw new TokenException(responseIq.getResult());
                return responseIq;
            }
        } catch (TokenException e){
            throw e;
        } catch (Exception e) {
            Log.w(tag,"get token failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        return null;
    }

    /**
     * Unlike the other server calls, this request is built without the UserIqFromTo addressing and
     * without a bucket; it carries only the file data and chat type.
     */
    public Garderex.GetSeaweedfsUploadTokenResponse getSeaweedUploadTokenFromServer(String fileName, long fileSize, Garderex.ChatType chatType, int fileNum) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (null == conn) {
            Log.w(tag,"connection is null");
            return null;
        }
        SeaweedfsTokenRequest request = new SeaweedfsTokenRequest(fileName,fileSize,chatType,fileNum);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            conn.sendStanza(request);
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result instanceof SeaweedfsTokenRequest) {
                SeaweedfsTokenRequest tokenRequest = (SeaweedfsTokenRequest) result;
                Garderex.GetSeaweedfsUploadTokenResponse responseIq = tokenRequest.getmResponse();
                if(responseIq.getResult().getReturnCode()!=0) throw new TokenException(responseIq.getResult());
                return responseIq;
            }
        } catch (TokenException e){
            Log.w(tag,"token exception:"+e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.w(tag,"get token failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        // Reached after a timeout, a reply of another type, or a swallowed exception.
        Log.w(tag,"get null token");
        return null;
    }

    /**
     * Defaults isLogRequest to false.
     */
    public Garderex.GetSeaweedfsUploadTokenResponse getFreeSeaweedUploadTokenFromServer(Garderex.RecordType recordType, long fileSize) {
        return getFreeSeaweedUploadTokenFromServer(recordType,fileSize,false);
    }

    /**
     * Record-type counterpart of getSeaweedUploadTokenFromServer; the addressing from UserManager
     * is included and isLogRequest marks log uploads.
     */
    public Garderex.GetSeaweedfsUploadTokenResponse getFreeSeaweedUploadTokenFromServer(Garderex.RecordType recordType, long fileSize,
                                                                              boolean isLogRequest) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (null == conn) {
            Log.w(tag,"connection is null");
            return null;
        }
        UserIqFromTo userIqFromTo = UserManager.getIQFromTo();
        SeaweedfsFreeTokenRequest request = new SeaweedfsFreeTokenRequest(recordType,fileSize,userIqFromTo,isLogRequest);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            conn.sendStanza(request);
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result instanceof SeaweedfsFreeTokenRequest) {
                SeaweedfsFreeTokenRequest tokenRequest = (SeaweedfsFreeTokenRequest) result;
                Garderex.GetSeaweedfsUploadTokenResponse responseIq = tokenRequest.getmResponse();
                if(responseIq.getResult().getReturnCode()!=0) throw new TokenException(responseIq.getResult());
                return responseIq;
            }
        } catch (TokenException e){
            Log.w(tag,"token exception:"+e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.w(tag,"get token failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        Log.w(tag,"get null token");
        return null;
    }

    /**
     * Computes an HMAC-SHA1 of public_Key keyed by private_Key and returns it as URL-safe Base64;
     * both strings are turned into bytes with the platform default charset.
     */
    private String signHmacSha1(String public_Key, String private_Key) throws NoSuchAlgorithmException, InvalidKeyException {
        String return_Value = "";
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec spec = new SecretKeySpec(private_Key.getBytes(), "HmacSHA1");

        mac.init(spec);
        byte[] raw = mac.doFinal(public_Key.getBytes());
        // trim removes the trailing newline that android Base64 adds when no NO_WRAP flag is
        // given.
        return_Value = new String(Base64.encode(raw, Base64.URL_SAFE)).trim();
        return return_Value;
    }

    /**
     * Builds an upload token locally as access:signature:encodedPolicy, where the policy is a JSON
     * object of scope and deadline and the signature is the HMAC of the encoded policy.
     */
    public String getLocalQiNiuToken(String fileName) throws JSONException {
        long right_time = DateUtils.getRightTime();
        // -1 means no corrected time is available, so the device clock is used instead.
        if(right_time==-1){
            right_time= Calendar.getInstance().getTimeInMillis();
            // Converts milliseconds to seconds and adds one hour, e.g. 5,000,000 ms becomes 5,000
            // + 3,600 = 8,600 s as the deadline.
            right_time=right_time/1000+3600*1;
        }else{
            right_time=right_time/1000+3600*1;
        }
        JsonObject jsonObject = new JsonObject();
        String access = "YOUR_QINIU_ACCESS_KEY";
        String secret = "YOUR_QINIU_SECRET_KEY";
        jsonObject.addProperty("scope", "applogs-pro-garderex-cn");
        jsonObject.addProperty("deadline",right_time);
        // The policy JSON is encoded URL-safe, then trimmed of the wrap newline so the signed text
        // matches the text in the token.
        byte[] encodeByte = android.util.Base64.encode(jsonObject.toString().trim().getBytes(),Base64.URL_SAFE);
        String encoded = new String(encodeByte).trim();
        String result = null;
        try {
            result = signHmacSha1(encoded,secret);
        } catch (InvalidKeyException e) {
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If signing threw, result stays null and the middle part of the returned string is the
        // text "null".
        return access + ":" + result + ":" + encoded;
    }

    /**
     * Same round trip as the other server calls using AliyunfsTokenRequest; all eleven parameters
     * are passed through unchanged except that the UserIqFromTo addressing is inserted after gid.
     */
    public Garderex.GetAliyunfsUploadTokenResponse getAliyunfsUploadTokenFromServer(String fileName, long fileSize, String transferType, Garderex.RecordType
            recordType, String requestType, Garderex.ChatType chatType, long gid, int fileCount, boolean forceNew, String signature, boolean forceNew2) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (null == conn) {
            Log.w(tag,"connection is null");
            return null;
        }
        UserIqFromTo userIqFromTo = UserManager.getIQFromTo();
        AliyunfsTokenRequest tokenRequest = new AliyunfsTokenRequest(fileName, fileSize, transferType, recordType, requestType,
                chatType, gid, userIqFromTo, fileCount, forceNew, signature, forceNew2);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(tokenRequest.getStanzaId()));
        try {
            conn.sendStanza(tokenRequest);
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result instanceof AliyunfsTokenRequest) {
                AliyunfsTokenRequest uploadTokenRequest = (AliyunfsTokenRequest) result;
                Garderex.GetAliyunfsUploadTokenResponse responseIq = uploadTokenRequest.getmResponse();
                if(responseIq.getResult().getReturnCode()!=0) throw new TokenException(responseIq.getResult());
                return responseIq;
            }
        } catch (TokenException e){
            Log.w(tag,"token exception:"+e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.w(tag,"get token failed");
            // Unlike the earlier methods, failures here go to GardeRexUtils.logException rather
            // than printStackTrace.
            GardeRexUtils.logException(e);
        } finally {
            collector.cancel();
        }
        Log.w(tag,"get null token");
        return null;
    }

    /**
     * Adapter with a different argument order: auto_check is sent as forceNew, check_code as
     * signature, and sensitive is always false.
     */
    public Garderex.GetAWSUploadUrlResponse getS3UploadTokenFromServer(String client_id, long fileSize, String transferType, Garderex.RecordType
            recordType, String requestType, Garderex.ChatType chatType, long gid,boolean auto_check, String check_code, int fileCount) {
        return getS3UploadTokenFromServer(client_id,fileSize,transferType,recordType,requestType,chatType,
                gid,fileCount,auto_check,check_code,false);
    }

    /**
     * Returns the AWS upload response, reached through S3TokenRequest, with the same null-or-throw
     * rules as the other server calls.
     */
    public Garderex.GetAWSUploadUrlResponse getS3UploadTokenFromServer(String client_id, long fileSize, String transferType,
                                                                       Garderex.RecordType
                                                                                         recordType, String requestType, Garderex.ChatType chatType, long gid,
                                                                       int fileCount, boolean forceNew, String signature, boolean sensitive) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (null == conn) {
            Log.w(tag, "connection is null");
            return null;
        }
        UserIqFromTo userIqFromTo = UserManager.getIQFromTo();
        S3TokenRequest tokenRequest = new S3TokenRequest(client_id, fileSize, transferType, recordType, requestType,
                chatType, gid, userIqFromTo, fileCount, forceNew, signature, sensitive);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(tokenRequest.getStanzaId()));
        try {
            conn.sendStanza(tokenRequest);
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result instanceof S3TokenRequest) {
                S3TokenRequest s3_token_req = (S3TokenRequest) result;
                Garderex.GetAWSUploadUrlResponse responseIq = s3_token_req.getmResponse();
                if(responseIq.getResult().getReturnCode()!=0) throw new TokenException(responseIq.getResult());
                return responseIq;
            }
        } catch (TokenException e){
            Log.w(tag,"token exception:"+e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.w(tag,"get token failed");
            GardeRexUtils.logException(e);
        } finally {
            collector.cancel();
        }
        Log.w(tag,"get null token");
        return null;
    }
}

/*
 * Filters log calls by one process-wide numeric level and passes accepted messages to the
 * LogWriter buffer, tagging each with a level letter plus the calling thread's id and name. Levels
 * run error 1, warn 2, info 3, debug 4 and verbose 5. The default 6 lets every level through, and
 * setLogLevel changes the threshold for all callers. Throwable overloads append the throwable's
 * string form to the content. json and xml skip both the level check and the buffer and go to
 * PrettyLogger instead.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.LogWriter;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;

import logger.PrettyLogger;

public class Log {
    private static int logLevel = 6;
    private static String threadInfo(){
        // Yields for example "12-main"; each writer puts a prefix such as "D-" or "E-" in front of
        // it.
        return Thread.currentThread().getId()+"-"+Thread.currentThread().getName();
    }
    public static void debug(String tag,String content){
    }

    public static void d(String tag, String content){
        if(logLevel>= 4) LogWriter.getInstance().writeToBuffer(tag,content,"D-"+ threadInfo());
    }

    public static void e(String tag, String content){
        if(logLevel>=1) LogWriter.getInstance().writeToBuffer(tag,content,"E-"+ threadInfo());
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void i(String tag,String content){
        if(logLevel>=3) LogWriter.getInstance().writeToBuffer(tag,content,"I-"+ threadInfo());
    }

    public static void json(String tag,String content){
        // Setting the tag first applies it to the PrettyLogger call that follows.
        if (tag!= null) PrettyLogger.t(tag);
        PrettyLogger.json(content);
    }

    public static void setLogLevel(int logLevel) {
        Log.logLevel = logLevel;
    }

    public static void v(String tag,String content){
        if(logLevel>=5) {
            // Verbose lines tagged BNL1 or BNL2 are dropped while the app is logged in, the XMPP
            // connection is effective and isBnOffLine is false. Otherwise they are written only
            // when the app configuration's CanLogBn allows it.
            if ("BNL1".equals(tag) || "BNL2".equals(tag)) {
                if (AKApplication.isAppHadLogin() && XMPPConnectionManager.Companion.getInstance().isEffective() && !AKApplication.isBnOffLine()) {
                    //do not print bottle to log file.
                    return;
                }
                //check bottle log level whether is verbose.
                if (!AKCAppConfiguration.INSTANCE.CanLogBn()) {
                    return;
                }
            }
            LogWriter.getInstance().writeToBuffer(tag, content, "V-" + threadInfo());
        }
    }

    public static void w(String tag,String content){
        if(logLevel>=2) LogWriter.getInstance().writeToBuffer(tag,content,"W-"+ threadInfo());
    }

    public static void xml(String tag,String content){
        if (tag!= null) PrettyLogger.t(tag);
        PrettyLogger.xml(content);
    }

    public static void d(String tag, String content, Throwable t){
        if(logLevel>= 4) LogWriter.getInstance().writeToBuffer(tag,content+t,"D-"+ threadInfo());
    }

    public static void e(String tag, String content, Throwable t){
        if(logLevel>=1) LogWriter.getInstance().writeToBuffer(tag,content+t,"E-"+ threadInfo());
    }

    public static void i(String tag,String content, Throwable t){
        if(logLevel>=3) LogWriter.getInstance().writeToBuffer(tag,content+t,"I-"+ threadInfo());
    }

    public static void w(String tag,String content, Throwable t){
        if(logLevel>=2) LogWriter.getInstance().writeToBuffer(tag,content+t,"W-"+ threadInfo());
    }

    public static void d(String tag, Throwable t){
        // Empty content makes the written message just the throwable's string form.
        d(tag,"",t);
    }
    public static void e(String tag, Throwable t){
        e(tag,"",t);
    }

    public static void i(String tag, Throwable t){
        i(tag,"",t);
    }

    public static void w(String tag, Throwable t){
        w(tag,"",t);
    }

    public static void v(String tag, String content, Throwable t){
        if(logLevel>=5) LogWriter.getInstance().writeToBuffer(tag,content+t,"V-"+ threadInfo());
    }

    public static void v(String tag, Throwable t){
        v(tag,"",t);
    }
}

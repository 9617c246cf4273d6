/*
 * Takes over uncaught exceptions for the process. It logs the thread and exception, stores the
 * crash time in private shared preferences, then passes the exception on to the handler that was
 * the default when this object was built. If there was no such handler, it finishes every activity
 * and kills the process itself.
 */
package ak.im.utils;

import ak.application.AKApplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 异常处理类 当程序发生Uncaught exception的时候,即崩溃的时候，有该类来接管程序并记录错误信息.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context  context;
    public static  String PREFS_NAME = "asim_crash_info";
    public static  String CRASH_TIME_KEY = "crash_time";

    /** Records crashes with the application context. */
    public CrashHandler() {
        this(AKApplication.appContext);
    }

    public CrashHandler( Context context ) {
        this.context = context;
        // The handler is captured in the constructor, so it is the one that was default before
        // this object is installed; uncaughtException hands off to it after recording the crash.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    // 这个是最关键的函数，当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法
    // thread为出现未捕获异常的线程，ex为未捕获的异常，有了这个ex，我们就可以得到异常信息。
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler","thread name:"+thread.getName()+",uncaughtException:"+ex);
        logCrash(ex);
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the crash time is stored before the handler chain ends
        // the process.
        sharedPreferences.edit().putLong(CRASH_TIME_KEY, DateUtils.getRightTime()).commit();
        if(defaultHandler != null){
            defaultHandler.uncaughtException(thread, ex);
        }else{
            AKApplication.finishAllActivity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }
    /**
     * 保存崩溃信息
     */
    private void logCrash(Throwable ex){
        GardeRexUtils.logException(ex);
    }
}

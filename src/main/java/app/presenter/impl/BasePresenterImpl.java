/*
 * Base for presenters that must be built on the Android main thread: the constructor throws on any
 * other thread, records the thread it ran on, and offers a main-looper Handler plus a check for
 * that thread.
 */
package app.presenter.impl;

import android.os.Handler;
import android.os.Looper;

public class BasePresenterImpl {

    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Thread uiThread ;

    public BasePresenterImpl() {
        if (!(Looper.getMainLooper().getThread() == Thread.currentThread()))
            throw new IllegalThreadStateException("presenter impl should initialize in UI thread");

        uiThread = Thread.currentThread();
    }

    public boolean isRunMainThread() {
        return uiThread == Thread.currentThread();
    }


}

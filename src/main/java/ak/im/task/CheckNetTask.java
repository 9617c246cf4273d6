/*
 * Checks network reachability in an AsyncTask while a cancelable progress dialog is shown, and
 * leaves handling of the result to subclasses through onPostExecute. onPreExecute shows the dialog
 * on the UI thread. doInBackground starts a 60-second timer that sets the shared timedOut flag,
 * then probes with HttpURLTools.canOpenUrl. A timed-out run is cancelled and reports false. The
 * dialog's cancel listener sets the same flag and cancels the task. The dialog is dismissed in
 * onProgressUpdate on completion or in onCancelled.
 */
package ak.im.task;

import app.im.R;
import ak.im.utils.EventBusUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.event.ToastEvents;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CheckNetTask extends AsyncTask<Void, Boolean, Boolean> {
    private ProgressDialog progressDialog;
    /**
     * Set by the timer thread after 60 s or by the cancel listener, and read in doInBackground and
     * onProgressUpdate.
     */
    private boolean timedOut;
    private Context context;

    public CheckNetTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
    }


    /** 60秒后标记检测超时 */
    private void scheduleTimeout() {
        // A daemon timer does not keep the process alive, and the task cancels its own timer once
        // it has fired, so each run leaves no thread behind.
        final Timer timer =new Timer(true);
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                timedOut=true;
                timer.cancel();
            }
        };
        timer.schedule(task, 60 * 1000);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setName("ak-check-net");
        boolean result = false;
        try {
            scheduleTimeout();
            if (timedOut&&!isCancelled()) {
                Log.d("CHECK NET","check net is cancel in backgroud:"+isCancelled());
                cancel(true);
            }
            result = HttpURLTools.canOpenUrl();
            // If the probe outlasted the 60-second timer, the task is cancelled and the result is
            // forced to false even when the URL opened.
            if (timedOut&&!isCancelled()) {
                Log.d("CHECK NET","check net is cancel in backgroud:"+isCancelled());
                cancel(true);
                result=false;
            }
        } catch (Exception e) {
            result = false;
        }
        // The boolean value is ignored. This call only makes onProgressUpdate dismiss the dialog
        // on the UI thread before the result is delivered.
        publishProgress(true);
        return result;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        try {
            if (timedOut&&!isCancelled()) {
                Log.d("CHECK NET","check net is cancel in update:"+isCancelled());
                cancel(true);
                cancel(true);
            }
            // Errors from dismissing are logged instead of propagating out of the UI callback.
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("CHECK NET","check net update error");
        }
        super.onProgressUpdate(values);
    }



    @Override
    protected void onCancelled() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("CHECK NET","check net cancel dismiss error");
        }
        super.onCancelled();
    }

    @Override
    abstract protected void onPostExecute(Boolean result);

    /** 点击取消时，提示并取消网络检测 */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            ToastEvents e=ToastEvents.newToastEvent(R.string.cancel);
            EventBusUtils.sendEvent(e);
            //取消任务
            timedOut=true;
            CheckNetTask.this.cancel(true);
            progressDialog.dismiss();
        }
    };

    /**
     * 在doInBackGround方法之前，在ui线程中执行，可以在此方法中对主界面进行一些准备，显示进度条
     */
    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(ResourceUtils.getString(context,R.string.please_wait));
        progressDialog.setMessage(ResourceUtils.getString(context,R.string.checknet_ing));
        // The listener is attached here because the dialog is only shown from this UI-thread hook.
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
        super.onPreExecute();
    }
}

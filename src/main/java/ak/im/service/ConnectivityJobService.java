package ak.im.service;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Run by the system when the network is there: logs the account in again when its connection
 * dropped while the app was kept from running in the background.
 */
public class ConnectivityJobService extends JobService {
    public static final int JOB_ID = 0x4b31;

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean ok = XMPPConnectionManager.Companion.getInstance().reconnectIfNeeded();
            Log.i("ConnectivityJobService", "connection effective after the job: " + ok);
            jobFinished(params, !ok);
        }, "ConnectivityJob").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}

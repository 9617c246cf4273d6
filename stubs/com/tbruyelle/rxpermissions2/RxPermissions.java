// Stand-in for RxPermissions (not served): asks Android for runtime permissions and answers
// through RxJava, once the user has answered, whether all of them are granted.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Checks runtime permissions and, for a FragmentActivity, asks through a headless fragment whose
 * answer emits once whether all were granted. Unlike RxPermissions, an activity that is not a
 * FragmentActivity gets false at once, before the user has answered.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = fragment.requireActivity();
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Emits true once when every permission is granted, false otherwise; asks the user for those missing. */
    public Observable<Boolean> request(final String... permissions) {
        boolean all = true;
        for (String p : permissions) {
            if (!isGranted(p)) {
                all = false;
            }
        }
        if (all) {
            return Observable.just(true);
        }
        if (!(activity instanceof FragmentActivity)) {
            activity.requestPermissions(permissions, 42);
            return Observable.just(false);
        }
        return Observable.defer(() -> {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Asker asker = (Asker) fm.findFragmentByTag(TAG);
            if (asker == null) {
                asker = new Asker();
                fm.beginTransaction().add(asker, TAG).commitNow();
            }
            return asker.ask(permissions);
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /** The headless fragment that asks, and hears the answer. */
    public static class Asker extends Fragment {
        private PublishSubject<Boolean> answer;

        Observable<Boolean> ask(String[] permissions) {
            answer = PublishSubject.create();
            requestPermissions(permissions, 42);
            return answer;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean all = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    all = false;
                }
            }
            if (answer != null) {
                answer.onNext(all);
                answer.onComplete();
            }
        }
    }
}

/*
 * A pass-through step for an RxJava chain: it uploads the log file, labelled "manual", for the
 * given activity and flag, then returns its input string unchanged.
 */
package ak.im.utils;

import ak.im.ui.activity.ActivitySupport;

import androidx.annotation.NonNull;

import io.reactivex.functions.Function;

class LogUploadFunction implements Function<String, String> {
    final ActivitySupport activity;
    final boolean flag;

    LogUploadFunction(ActivitySupport activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public String apply(@NonNull String s) throws Exception {
        FileUtil.uploadLogFile("manual", activity, flag);
        return s;
    }
}

/*
 * Whatever Boolean the delete emits, clears the download records shown by the activity's second
 * tab fragment.
 */
package ak.im.ui.activity;

import rx.RxObserver;

class DeleteRecordsObserver extends RxObserver<Boolean> {
    final FileDownloadActivity activity;
    DeleteRecordsObserver(FileDownloadActivity activity){
        this.activity = activity;
    }
    @Override
    public void onNext(Boolean o){
        activity.tab2Fragment.clearDownloadRecord();
    }
}

/*
 * Observes an upload and ignores its results. On error it logs the exception and a warning, then
 * sets success to false on the shared holder.
 */
package ak.im.utils;

import ak.im.module.UploadFileResult;
import rx.RxObserver;

class UploadObserver extends RxObserver<UploadFileResult> {
        final FileUtil.Lazy holder;

        UploadObserver(FileUtil.Lazy holder) {
            this.holder = holder;
        }

        @Override
        public void onNext(UploadFileResult value) {
        }

        @Override
        public void onError(Throwable e) {
            GardeRexUtils.logException(e);
            Log.w("FileUtil","upload file failed:"+e.getMessage());
            holder.success=false;
        }
    }

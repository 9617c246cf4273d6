package ak.im.ui.activity;

import ak.im.utils.GardeRexUtils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import rx.RxObserver;

class QRCodeShareObserver extends RxObserver<String> {
    final QRCodeActivity activity;

    QRCodeShareObserver(QRCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(String filePath) {
        Intent shareFileInt = new Intent();
        Uri qrCodeUrl = Uri.fromFile(new File(filePath));
        shareFileInt.putExtra(Intent.EXTRA_STREAM,qrCodeUrl);
        shareFileInt.setType("image/*");
        GardeRexUtils.handleOutsideIntent(shareFileInt,activity);
    }
}

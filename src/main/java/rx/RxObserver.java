package rx;

import ak.im.utils.GardeRexUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * The app's observer: subclasses handle onNext; errors are logged, completion needs nothing, and
 * the subscription can be disposed through the observer itself.
 */
public abstract class RxObserver<T> implements Observer<T>, Disposable {
    private volatile Disposable upstream;

    @Override
    public void onSubscribe(Disposable d) {
        upstream = d;
    }

    @Override
    public void onError(Throwable e) {
        GardeRexUtils.logException(e);
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void dispose() {
        Disposable d = upstream;
        if (d != null) d.dispose();
    }

    @Override
    public boolean isDisposed() {
        Disposable d = upstream;
        return d != null && d.isDisposed();
    }
}

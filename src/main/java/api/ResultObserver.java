package api;

import ak.im.ui.activity.IBaseActivity;
import rx.RxObserver;

/**
 * Observes an answer of the app server: a success goes to {@link #onHandleSuccess}, a refusal to
 * {@link #onHandleFailure}, which shows the server's description on the screen when there is one.
 */
public abstract class ResultObserver<T extends ApiResponse> extends RxObserver<T> {
    private final IBaseActivity screen;
    private final boolean showErrors;

    protected ResultObserver() {
        this(null, false);
    }

    /** With showErrors, refusals and failures are shown as toasts on the screen. */
    protected ResultObserver(IBaseActivity screen, boolean showErrors) {
        this.screen = screen;
        this.showErrors = showErrors;
    }

    @Override
    public void onNext(T response) {
        if (response != null && response.getReturnCode() == 0) {
            onHandleSuccess(response);
        } else {
            onHandleFailure(response);
        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        if (showErrors && screen != null) {
            screen.showToast(app.im.R.string.utils_request_failed);
        }
    }

    protected abstract void onHandleSuccess(T response);

    /** A refusal of the server (or no answer): shows its description. */
    protected void onHandleFailure(T response) {
        if (showErrors && screen != null) {
            String description = response == null ? null : response.getDescription();
            if (description == null || description.isEmpty()) {
                screen.showToast(app.im.R.string.utils_request_failed);
            } else {
                screen.showToast(description);
            }
        }
    }
}

/*
 * Shows the password-reset success screen, whose back and go buttons both run one shared listener.
 * If the app has a logged-in session, the listener shows a waiting dialog and starts an
 * ExitThread. Otherwise it closes the screen and posts a ResetPwdEvent on the event bus. Views are
 * looked up through the same id-to-view cache used by the other box talk screens.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import app.event.ResetPwdEvent;
import im.ui.view.CustomTextView;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;
import task.ExitThread;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class BoxTalkResetPwdSuccessActivity extends SwipeBackActivity {
    public Map viewCache;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_box_reset_pwd_success);
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(@Nullable View it) {
               // With a login, the screen is not finished here; the work is handed to ExitThread
               // behind the waiting dialog.
               if(AKApplication.isAppHadLogin()) {
                   getIBaseActivity().showPGDialog(ResourceUtils.getString(BoxTalkResetPwdSuccessActivity.this.context, R.string.waiting));
                   (new ExitThread(( BoxTalkResetPwdSuccessActivity.this), 6, false, true)).start();
               } else {
                   // The activity finishes before the event is posted, so subscribers receive it
                   // after the finish has been requested.
                   finish();
                   EventBusUtils.sendEvent(new ResetPwdEvent());
               }
            }
        };
        ((CustomTextView)this._$_findCachedViewById(R.id.back)).setOnClickListener(listener);
        ((CustomTextView)this._$_findCachedViewById(R.id.go)).setOnClickListener(listener);
    }

    @Nullable
    public View _$_findCachedViewById(int id) {
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                this.viewCache.put(id, view);
                return view;
            }

            return null;
        } else {
            return view;
        }
    }

    public void _$_clearFindViewByIdCache() {
        this.viewCache.clear();
    }

    public BoxTalkResetPwdSuccessActivity() {
        super();
        this.viewCache = new LinkedHashMap();
    }
}

package ak.im.blue.activity;

import ak.im.ui.activity.ActivitySupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Shown after a firmware update of the Bluetooth key: the key restarts and must be connected
 * again; the button closes the screen.
 */
public class ABKeyUpdateHintActivity extends ActivitySupport {

    public static void start(Context context) {
        Intent intent = new Intent(context, ABKeyUpdateHintActivity.class);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(app.im.R.layout.abkey_update_hint);
        findViewById(app.im.R.id.abkey_update_hint_ok).setOnClickListener(v -> finish());
    }
}

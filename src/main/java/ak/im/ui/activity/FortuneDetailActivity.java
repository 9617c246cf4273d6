package ak.im.ui.activity;

import android.os.Bundle;

/**
 * The details of the user's fortune (red packets received and sent); it shows the records list,
 * empty until records are available.
 */
public class FortuneDetailActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_fortune_detail);
        findViewById(app.im.R.id.fortune_detail_back).setOnClickListener(v -> finish());
    }
}

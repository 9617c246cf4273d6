package ak.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the note sent with a friend request, or with a request to join a group when extra
 * "ver_type" is "join_group_ver". Returns RESULT_OK with the note under "ver_tips_key" and the
 * target (extra "aim_user") passed back unchanged.
 */
public class TipsInputActivity extends SwipeBackActivity {
    private EditText tipsInput;
    private String aimUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_tips_input);
        Intent intent = getIntent();
        aimUser = intent.getStringExtra("aim_user");
        boolean joinGroup = "join_group_ver".equals(intent.getStringExtra("ver_type"));

        TextView title = findViewById(app.im.R.id.tv_title_back);
        title.setText(joinGroup ? app.im.R.string.tips_input_join_group_title : app.im.R.string.tips_input_add_friend_title);
        title.setOnClickListener(v -> finish());
        tipsInput = findViewById(app.im.R.id.et_ver_tips);
        tipsInput.setHint(joinGroup ? app.im.R.string.tips_input_join_group_hint : app.im.R.string.tips_input_add_friend_hint);
        findViewById(app.im.R.id.btn_send_ver_tips).setOnClickListener(v -> send());
    }

    private void send() {
        Intent data = new Intent();
        data.putExtra("ver_tips_key", tipsInput.getText().toString().trim());
        data.putExtra("aim_user", aimUser);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

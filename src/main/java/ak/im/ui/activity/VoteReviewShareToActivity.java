package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Picks who sees the results of a new vote or review: "share_to_k" 1 is only the one who starts
 * it, 2 the group's owner and managers, 3 everyone. The choice goes back under the same key.
 */
public class VoteReviewShareToActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_vote_review_share_to);
        TextView back = findViewById(app.im.R.id.tv_title_back);
        back.setText(app.im.R.string.groups_share_to_title);
        back.setOnClickListener(v -> finish());
        RadioGroup group = findViewById(app.im.R.id.rg_share_to);
        int current = getIntent().getIntExtra("share_to_k", 1);
        group.check(current == 3 ? app.im.R.id.rb_share_all
                : current == 2 ? app.im.R.id.rb_share_managers : app.im.R.id.rb_share_only_me);
        group.setOnCheckedChangeListener((g, id) -> {
            int shareTo = id == app.im.R.id.rb_share_all ? 3 : id == app.im.R.id.rb_share_managers ? 2 : 1;
            Intent data = new Intent();
            data.putExtra("share_to_k", shareTo);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}

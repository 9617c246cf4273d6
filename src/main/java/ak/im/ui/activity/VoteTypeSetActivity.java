package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.ui.view.VoteTypeAdapter;

/**
 * Picks how many options a voter may choose in a new vote: one, up to n, or any number. The
 * choice goes back as "vote_type" (the number; the option count means no limit).
 */
public class VoteTypeSetActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_vote_type_set);
        TextView back = findViewById(app.im.R.id.tv_title_back);
        back.setText(app.im.R.string.groups_vote_type_title);
        back.setOnClickListener(v -> finish());
        // the launcher passes one less than its option rows (the last row adds an option)
        int options = getIntent().getIntExtra("max_vote_op", -1);
        int voteType = getIntent().getIntExtra("vote_type", 1);
        VoteTypeAdapter adapter = new VoteTypeAdapter(this, options, voteType);
        adapter.setmClick(this::onTypeClick);
        RecyclerView list = findViewById(app.im.R.id.rv_vote_types);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    private void onTypeClick(View row) {
        Object tag = row.getTag();
        if (!(tag instanceof VoteTypeAdapter.VoteOption)) return;
        Intent data = new Intent();
        data.putExtra("vote_type", ((VoteTypeAdapter.VoteOption) tag).number);
        setResult(RESULT_OK, data);
        finish();
    }
}

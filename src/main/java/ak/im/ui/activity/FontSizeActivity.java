/*
 * Lets the user preview and choose a chat font scale from eight fixed steps on a slider. Each step
 * is applied at once to the sample texts and to AppConfigManager. The value read at start is kept
 * in originalFontSize. On finish, a changed scale is saved, the activity list is cleared and the
 * app restarts at MainActivity, or at AKeyLauncherActivity when opened with a chatbot extra.
 * originalFontSize also survives recreation through the saved instance state, and a recreated
 * instance finishes at once.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.CircleImageView;
import im.ui.view.SetTextSizeView;
import ak.im.utils.Log;
import app.im.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FontSizeActivity extends SwipeBackActivity {
    private TextView titleBackView;
    private CircleImageView meAvatar;
    private CircleImageView user1Avatar;
    private CircleImageView user2Avatar;

    private TextView meText;

    private TextView user1Text;
    private TextView user2Text;
    private SetTextSizeView sizeBar;
    /**
     * True when the launching intent carried a non-empty chatbot extra; it decides which screen
     * finish relaunches.
     */
    private boolean fromChatbot;

    /**
     * The font scale in effect when the screen opened; finish compares against it to decide
     * whether a restart is needed.
     */
    private float originalFontSize;


    private void onBackClick(View view) {
        finish();
    }

    /**
     * Slider positions map by index to these scale factors, so position 0 is 0.9 and position 7 is
     * 1.35.
     */
    private List fontSizes = new ArrayList();

    private void init() {
        this.fromChatbot = !TextUtils.isEmpty(getIntent().getStringExtra("chatbot"));
        fontSizes.add(0.9f);
        fontSizes.add(1f);
        fontSizes.add(1.1f);
        fontSizes.add(1.15f);
        fontSizes.add(1.2f);
        fontSizes.add(1.25f);
        fontSizes.add(1.3f);
        fontSizes.add(1.35f);
        meAvatar = (CircleImageView) findViewById(R.id.font_icon_me);
        user1Avatar = (CircleImageView) findViewById(R.id.font_icon_user1);
        user2Avatar = (CircleImageView) findViewById(R.id.font_icon_user2);

        User userbot = UserManager.getInstance().getUserInfoByName("customerservice");
        GlideImageManager.getInstance().displayUserAvatar(userbot, user1Avatar);
        GlideImageManager.getInstance().displayUserAvatar(userbot, user2Avatar);
        User me = UserManager.getInstance().getUserMe();
        GlideImageManager.getInstance().displayUserAvatar(me, meAvatar);

        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        sizeBar = (SetTextSizeView) findViewById(R.id.SetTextSizeView);
        meText = (TextView) findViewById(R.id.font_text_me);
        user1Text = (TextView) findViewById(R.id.font_text_user_1);
        user2Text = (TextView) findViewById(R.id.font_text_user_2);
        originalFontSize = AppConfigManager.getInstance().getFontSize();
        // Only an exact float match moves the slider, so a stored scale that is not in the list
        // leaves the slider at its own default position.
        for (int i = 0; i < fontSizes.size(); i++) {
            if ((float) fontSizes.get(i) == originalFontSize) {
                sizeBar.setCurrentProgress(i);
            }
        }
        titleBackView.setOnClickListener(v -> onBackClick(v));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        sizeBar.setOnPointResultListener(new SetTextSizeView.OnPointResultListener() {
            @Override
            public void onPointResult(int p) {
                // 刷新显示示例配置文件
                AppConfigManager.getInstance().setFontSize((Float) fontSizes.get(p));
                // The scale was just written to AppConfigManager, which is what finish compares
                // later. The pixel size is density × 16 × scale, so a density of 3 at step 2 (1.1)
                // gives 52.8 px.
                meText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.density * 16 * (float) fontSizes.get(p));
                user1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.density * 16 * (float) fontSizes.get(p));
                user2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.density * 16 * (float) fontSizes.get(p));
                titleBackView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.density * 16 * (float) fontSizes.get(p));
            }
        });
    }

    /**
     * Guards finish so the restart runs only once.
     */
    boolean finishing = false;


    @Override
    public void finish() {
        if (finishing) {
            return;
        }
        float fontsize = AppConfigManager.getInstance().getFontSize();
        // An unchanged scale just closes the screen. A change saves it, clears the activity list
        // and starts the entry screen in a fresh task without a transition animation.
        if (originalFontSize != fontsize) {
            finishing = true;
            AKApplication.clearActivityList();
            AppConfigManager.getInstance().saveFontSize(fontsize);
            AKApplication.i = false;
            AKApplication.j = false;
            Intent intent = new Intent();
            if (fromChatbot) {
                intent.setClass(getApplicationContext(), AKeyLauncherActivity.class);
            } else {
                intent.setClass(getApplicationContext(), MainActivity.class);
            }
            // NEW_TASK together with CLEAR_TASK discards the existing task, so the started screen
            // becomes the root of a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            super.finish();
        } else {
            super.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A restored instance does not build its views: it recovers originalFontSize, defaulting
        // to the current setting, and finishes at once. fromChatbot is still false here because
        // init never ran, so a changed scale relaunches MainActivity.
        if (savedInstanceState != null) {
            Log.d("FontSizeActivity", "savedInstanceState!=null");
            mAbnormalStart = true;
            originalFontSize = savedInstanceState.getFloat("original_font_size", AppConfigManager.getInstance().getFontSize());
            this.finish();
        } else {
            mAbnormalStart = false;
            setContentView(R.layout.activity_font_size);
            init();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated instance compare against the scale from before recreation rather than
        // the one stored now.
        outState.putFloat("original_font_size", originalFontSize);
    }


}

/*
 * Shows the organization name and introduction of the channel named by the launching intent's
 * extra, read through ChannelManager.getChannelAnyway. Each text is a label followed by a value,
 * and the values are greyed. A non-empty introduction also gets slightly smaller text, wider line
 * spacing and a first-line indent. The overflow icon is hidden.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.AKChannel;
import ak.im.sdk.manager.ChannelManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ChannelOrgIntroActivity extends SwipeBackActivity{
    TextView titleBackText;
    TextView orgNameText;
    TextView orgIntroText;
    ImageView otherOpView;

    private String logTag = "ChannelOrgIntroActivity";


    private void onBackClick(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_org_intro);
        init();
    }

    private void init() {
        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        orgNameText = (TextView) findViewById(R.id.tv_channel_org_name);
        orgIntroText = (TextView) findViewById(R.id.tv_channel_org_intro);
        otherOpView = (ImageView) findViewById(R.id.iv_other_op);
        titleBackText.setOnClickListener(this::onBackClick);
        titleBackText.setText(ResourceUtils.getString(context,R.string.org_intro));
        String channelName = getIntent().getStringExtra("12CFF710F2357181");
        AKChannel channel = ChannelManager.getSingleton().getChannelAnyway(channelName);



        // The label ends with a colon and two spaces, and the grey span begins right after it.
        String orgPrefixStr = ResourceUtils.getString(context,R.string.org_name)+":  ";
        String orgStr = channel.org == null ? "" : channel.org;
        SpannableStringBuilder string01 = new SpannableStringBuilder(orgPrefixStr+orgStr);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        // Greys only the value after the label. A null org is shown as empty text.
        string01.setSpan(span,orgPrefixStr.length(),string01.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        orgNameText.setText(string01);

        // Ending the label with ":\n" puts the intro on its own line and guarantees the label has
        // at least the two characters that getTextBounds measures below.
        String orgIntroStr = ResourceUtils.getString(context,R.string.org_simple_intro)+":\n";
        String orgIntro = channel.orgDes == null ? "" : channel.orgDes;
        SpannableStringBuilder string02 = new SpannableStringBuilder(orgIntroStr+orgIntro);
        // An empty intro leaves only the plain label, with no spans, spacing change or indent.
        if(!TextUtils.isEmpty(orgIntro)){
            string02.setSpan(span,orgIntroStr.length(),string02.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.95f);
            string02.setSpan(sizeSpan,orgIntroStr.length(),string02.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            Paint paint = orgIntroText.getPaint();
            Rect bounds = new Rect();
            // Sets the line spacing to 1.37 times normal, with no extra spacing added.
            orgIntroText.setLineSpacing(0f,1.37f);
            // Measures the first two characters of the label with the view's own paint. That width
            // becomes the first-line indent of each paragraph in the intro, and later lines start
            // at 0. The spans begin after the newline, so the label itself is not indented.
            paint.getTextBounds(orgIntroStr, 0, 2,bounds);
            Log.i(logTag,"get bounds info:"+bounds.toString() + ",w:"+bounds.width()+",height:"+bounds.height());
            string02.setSpan(new LeadingMarginSpan.Standard(bounds.right - bounds.left, 0),
                    orgIntroStr.length(), string02.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        }
        orgIntroText.setText(string02);
        otherOpView.setVisibility(View.GONE);
    }
}

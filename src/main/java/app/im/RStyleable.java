package app.im;

/**
 * The R.styleable values that the code reads under this name.
 */
public final class RStyleable {
    private RStyleable() {
    }

    public static final int[] AutoNewLineLayout = R.styleable.AutoNewLineLayout;
    public static final int AutoNewLineLayout_horizontalSpace = R.styleable.AutoNewLineLayout_horizontalSpace;
    public static final int AutoNewLineLayout_vertivalSpace = R.styleable.AutoNewLineLayout_vertivalSpace;
    public static final int[] FloatingActionButton = R.styleable.FloatingActionButton;
    public static final int FloatingActionButton_drawable = R.styleable.FloatingActionButton_drawable;
    public static final int[] RecordingAudioAnimView = R.styleable.RecordingAudioAnimView;
    public static final int RecordingAudioAnimView_audioLineColor = R.styleable.RecordingAudioAnimView_audioLineColor;
    public static final int RecordingAudioAnimView_audioLineWidth = R.styleable.RecordingAudioAnimView_audioLineWidth;
    public static final int RecordingAudioAnimView_level = R.styleable.RecordingAudioAnimView_level;
    public static final int RecordingAudioAnimView_lineInterval = R.styleable.RecordingAudioAnimView_lineInterval;
    public static final int RecordingAudioAnimView_maxLineHeight = R.styleable.RecordingAudioAnimView_maxLineHeight;
    public static final int RecordingAudioAnimView_minLineHeight = R.styleable.RecordingAudioAnimView_minLineHeight;
    public static final int[] RippleBackgroundView = R.styleable.RippleBackgroundView;
    public static final int RippleBackgroundView_ripple_amount = R.styleable.RippleBackgroundView_ripple_amount;
    public static final int RippleBackgroundView_ripple_color = R.styleable.RippleBackgroundView_ripple_color;
    public static final int RippleBackgroundView_ripple_duration = R.styleable.RippleBackgroundView_ripple_duration;
    public static final int RippleBackgroundView_ripple_radius = R.styleable.RippleBackgroundView_ripple_radius;
    public static final int RippleBackgroundView_ripple_scale = R.styleable.RippleBackgroundView_ripple_scale;
    public static final int RippleBackgroundView_ripple_type = R.styleable.RippleBackgroundView_ripple_type;
    public static final int RippleBackgroundView_ripple_width = R.styleable.RippleBackgroundView_ripple_width;
    public static final int[] SideBar = R.styleable.SideBar;
    public static final int SideBar_choose_color = R.styleable.SideBar_choose_color;
    public static final int SideBar_normal_color = R.styleable.SideBar_normal_color;
    public static final int SideBar_text_size = R.styleable.SideBar_text_size;
}

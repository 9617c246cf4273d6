package app.im.modules.dlp;

import ak.im.module.ChatMessage;
import ak.im.module.CurrentDLPExtraInfo;

import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the data-loss-prevention limits that go with files about to be sent: the limits chosen
 * per file path, the group they are sent to and the limits saved as the current choice.
 */
public class DLPManger {
    /** The shared manager. */
    public static final DLPManger instance = new DLPManger();
    /** The limits of a file sent without any. */
    public static final DLPInfo nullValueDLPInfo = new DLPInfo();

    /** Limits chosen per file path. */
    public final Map<String, DLPInfo> mDLPInfoMap = new HashMap<>();
    /** Simple name of the group the files go to, or "". */
    public String mGroupSimpleName = "";
    /** The limits saved as the current choice, or null. */
    public CurrentDLPExtraInfo mDLPConfigExtraInfo;

    public static DLPManger getInstance() {
        return instance;
    }

    /** The limits to apply when none were set: new empty limits, never the shared null value. */
    public static DLPInfo transformDLPNullValue2Default(DLPInfo info) {
        return info == null || info == nullValueDLPInfo ? new DLPInfo() : info;
    }

    /** The files go without limits. */
    public static void setNullDLPInfo(List<String> files) {
        if (files == null) {
            return;
        }
        for (String path : files) {
            instance.mDLPInfoMap.put(path, nullValueDLPInfo);
        }
    }

    /**
     * Whether the source file of the message may be shown: not when limits other than the empty
     * ones were set for its file.
     */
    public static boolean showDLPSourceFile(ChatMessage message) {
        if (message == null || message.getAttachment() == null) {
            return true;
        }
        DLPInfo info = instance.mDLPInfoMap.get(message.getAttachment().getSrcUri());
        return info == null || info == nullValueDLPInfo;
    }

    /** The DLP mark of a user shows only when the server supports DLP. */
    public static void setUserDLPIcon(ImageView icon, boolean support) {
        if (icon != null) {
            icon.setVisibility(support ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the limits screens edit the current choice or only show limits. */
    public DLPModeEnum mCurrentMode = DLPModeEnum.VIEW_MODE;
}

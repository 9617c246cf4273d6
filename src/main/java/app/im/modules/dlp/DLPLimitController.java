package app.im.modules.dlp;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ak.im.ui.activity.IBaseActivity;

/**
 * Reads and saves the users a file is limited to and picks them.
 */
public interface DLPLimitController {
    /** How many users the screen may hold. */
    int getMaxCount();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void prepareData();

    void saveData(List<String> needSavedNameList);

    void startSelectUser(IBaseActivity activity, ArrayList<String> forbiddenNameList);
}

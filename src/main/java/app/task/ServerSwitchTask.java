package app.task;

import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.asim.protobuf.Garderex;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * Sets whether others may find the account by its ID or by its phone number (flag "on" or
 * "off") in the account's private settings on the server. When the server refuses, the switch
 * that asked goes back.
 */
public class ServerSwitchTask extends AsyncTask<Void, Void, Boolean> {
    private final String jid;
    private final String flag;
    private final boolean byPhone;
    private final Context context;
    private CompoundButton currBtn;

    public ServerSwitchTask(String jid, String flag, boolean byPhone, Context context) {
        this.jid = jid;
        this.flag = flag;
        this.byPhone = byPhone;
        this.context = context;
    }

    /** The switch that asked; it goes back when the change fails. */
    public void setCurrBtn(CompoundButton button) {
        currBtn = button;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String key = byPhone ? "search_by_phone" : "search_by_akeyid";
        try {
            Garderex.UserPrivateSetRequest q = Garderex.UserPrivateSetRequest.newBuilder()
                    .addSetting(Garderex.PrivateSetting.newBuilder().setKey(key).setValue(Boolean.toString("on".equals(flag))))
                    .build();
            Garderex.SdkOpResponse r = GarderexCall.call("userprivateset", q, Garderex.SdkOpResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) {
                Log.w("ServerSwitchTask", "setting " + key + " of " + jid + " refused: " + r.getResult().getDescription());
                return false;
            }
            UserManager.getInstance().refreshPrivateSettings();
            return true;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (Boolean.TRUE.equals(ok) || currBtn == null) return;
        boolean back = !currBtn.isChecked();
        if (currBtn instanceof SwitchButton) ((SwitchButton) currBtn).setCheckedImmediatelyNoEvent(back);
        else currBtn.setChecked(back);
        Toast.makeText(context, app.im.R.string.server_switch_failure, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Lets the user edit one value and returns it to the calling activity through the result intent.
 * The value can be a nickname with gender and signature, a contact remark, a group nickname, a
 * group description, a group alias, or one of several custom fields such as email. onCreate runs
 * init, which finds the views, attaches length filters, counters and click listeners, and then
 * calls initModeFromIntent; the "mod_type" extra there decides which single layout is shown. Save
 * handlers run local checks first, and most then call submitForCheck, whose Boolean callback
 * either shows a toast or sets RESULT_OK and finishes. A broadcast receiver, registered in
 * onResume and removed in onPause, recolours the title bar.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import app.im.BroadcastActions;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

public class UserInfoModActivity extends SwipeBackActivity
{
    /**
     * Read from the "mod_type" extra, defaulting to 0. The values 6, 7, 8 and 25 and the range
     * 26–30 select specific modes; any other value falls through to the nickname, gender and
     * signature mode. startForResult also uses this value as the request code.
     */
    private int modType = 0;

    private LinearLayout nickLayout = null;
    private LinearLayout groupNickLayout = null;
    private LinearLayout groupDescLayout = null;
    private LinearLayout nicknameRemarkLayout = null;
    private LinearLayout customLayout = null;
    private EditText customEdit = null;
    private TextView customHintText = null;
    private Button customConfirmButton = null;
    private LinearLayout modInfoLayout = null;
    private EditText modInfoInput = null;
    private TextView titleBackText = null;

    private EditText nicknameInput = null;
    private EditText signatureInput = null;
    private EditText groupNicknameInput = null;
    private EditText groupDescInput = null;
    private EditText remarkInput = null;
    private TextView nickLengthText;
    private TextView signLengthText;
    private TextView groupNameLengthText = null;
    private TextView remarkLengthText = null;

    private RadioGroup genderGroup = null;
    private RadioButton maleRadio = null;
    private RadioButton femaleRadio = null;

    /**
     * Stays empty until onGenderChanged runs. While it is empty, onNicknameSaveClick refuses to
     * save. In nickname mode, initModeFromIntent checks a radio button after the listener is
     * attached, so this field normally holds a value before the user first taps Save.
     */
    private String gender = "";

    /**
     * Holds the "from_name" extra. submitForCheck uses it to find the group, contact or own user
     * that the sensitive-word check applies to.
     */
    String fromName;


    /**
     * Ignores every action except ACTION_UPDATE_TITLE_THEME. It is registered in onResume and
     * unregistered in onPause, so it is active only while the activity is in the foreground.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BroadcastActions.ACTION_UPDATE_TITLE_THEME.equals(action)) {
                updateTitleTheme();
            }
        }
    };

    //群昵称
    private boolean isGroupNickValid(){
        // Rejects the group nickname when GardeRexUtils.isEmpty reports it empty, when it is
        // longer than 128 characters, or when isNickBan matches it. The ban case shows an alert
        // whose button calls dismissGroupNickDialog. It returns true only when none of these
        // apply. This is only the local pre-check; the server check follows in
        // onGroupNickSaveClick.
        boolean isValid = true;
        if(!GardeRexUtils.isEmpty(groupNicknameInput, ResourceUtils.getString(context,R.string.group_nick))){
            String inputnick = groupNicknameInput.getText().toString();
            if(inputnick.length() > 128){
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_nick_invalid,128));

                return false;
            }else if (AKCAppConfiguration.INSTANCE.isNickBan(inputnick)) {
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                        ResourceUtils.getString(context, R.string.ensure), v -> dismissGroupNickDialog(v), true);
                return false;
            }
        }else{
            isValid = false;
        }
        return isValid;
    }
    //自定义输入项
    private boolean checkCustomInput() {
        boolean isValid;

        // Counts the untrimmed length. For example, 101 characters shows the limit toast and sets
        // isValid to false, but the mode 26 checks below still run, and a valid address over the
        // limit is still rejected at the final return.
        int em = customEdit.getText().toString().length();

        if (em > 100) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_et_limit, titleBackText.getText().toString(), 100));
            //限制长度
            isValid = false;
        } else {
            isValid = true;
        }
        if (modType == 26) {
            String eml = customEdit.getText().toString().trim();
            // A value that starts with "osscenter:" is not saved as an email. The rest of the
            // string goes to setOssCenterHost, so "osscenter:abc" stores "abc". Returning false
            // keeps the activity open and puts no result.
            if(eml.indexOf("osscenter:")==0){
                String host = eml.substring("osscenter:".length());
                AppConfigManager.getInstance().setOssCenterHost(host);
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.set_test_oss_center_success));
                return false;
            }
            boolean valid = Patterns.EMAIL_ADDRESS.matcher(eml).matches();
            // An empty email is accepted; only a non-empty value that fails the address pattern is
            // refused.
            if (!TextUtils.isEmpty(eml) && !valid) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_et_email));
                return false;
            }
        }
        return isValid;
    }
    //昵称   签名是否为敏感词
    private boolean checkNickname() {
        // The signature is checked only after the nickname passes the emptiness and 128-character
        // tests. The signature limit applies to its trimmed length, 200 characters, and only the
        // nickname goes through isNickBan.
        boolean isValid = true;

        if (!GardeRexUtils.isEmpty(nicknameInput, ResourceUtils.getString(context, R.string.nickname))) {
            String inputnick = nicknameInput.getText().toString();
            if (inputnick.length() > 128) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.nickname_invalid,128));

                return false;
            }
            String inputsig = signatureInput.getText().toString().trim();
            if(inputsig.length()>200){
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.signature_invalid,200));
                return false;
            }
            if(AKCAppConfiguration.INSTANCE.isNickBan(nicknameInput.getText().toString())){
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                        ResourceUtils.getString(context, R.string.ensure), v -> dismissNickDialog(v), true);
                return false;
            }
        } else {
            isValid = false;
        }

        return isValid;
    }
    //好友备注
    private boolean checkRemark(){
        // Checks only the length, so an empty remark passes and is sent on to the server check.
        String inputnick = remarkInput.getText().toString();
        if (inputnick.length() > 128) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.remarknickname_invalid, 128));
            return false;
        }
        return true;
    }
    //敏感词
    private void submitForCheck(JSONArray kvs, String category, Function1 function1){
        // Picks the subject passed to checkNickName in this order: a group whose simple name is
        // fromName, then a contact named fromName, then the own user if its name equals fromName.
        // If none match, groupc stays null. The callback receives the check result, and every
        // caller casts it to Boolean.
        Object group = GroupManager.getInstance().getGroupBySimpleName(fromName);
        Object groupc = null;
        if(group == null){
            User user = UserManager.getInstance().getUserIncontacters(fromName);
            if (user == null) {
                user = UserManager.getInstance().getUserMe();
                if (user.getName().equals(fromName)) {
                    groupc = user;
                }
            } else {
                groupc = user;
            }
        } else {
            groupc = group;
        }
        GardeRexUtils.checkNickName(bindAutoDispose(), bindAutoDispose(), kvs, category,
                groupc, false, function1);
    }
    //群别名是否含敏感词
    private boolean checkAliasInput() {
        boolean isValid = true;
        String inputalias = modInfoInput.getText().toString();
        // Does nothing outside mode 25 and then returns true. In mode 25 the true return only
        // means the request was submitted; the outcome arrives later in returnGroupAlias.
        if (modType == 25) {
            if (inputalias.length() > 128) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_alias_limit_hint,128));
                return false;
            }
            if(AKCAppConfiguration.INSTANCE.isNickBan(inputalias)){
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                        ResourceUtils.getString(context, R.string.ensure), v -> dismissAliasDialog(v), true);
                return false;
            }
            JSONArray array = new JSONArray();
            array.add(inputalias);
            // The callback captures the untrimmed alias; returnGroupAlias trims it before putting
            // it in the result.
            submitForCheck(array, "mx_groupMemberNickname", result -> returnGroupAlias(inputalias, (Boolean) result));
        }

        return isValid;
    }
    //根据类型设置自定义输入项的标题和提示
    private void initCustomMode() {
        // The default content is passed to initCustomInput as its first argument, where it
        // pre-fills the edit box. The title and hint are chosen per custom mode in the switch
        // below.
        String defaultContent = getIntent().getStringExtra("extra_default_content");
        String title;
        String hint;
        switch (modType) {
            case 26:
                title = ResourceUtils.getString(context, R.string.title_email);
                hint = ResourceUtils.getString(context, R.string.title_email);
                break;
            case 27:
                title = ResourceUtils.getString(context, R.string.title_wechat_nick);
                hint = ResourceUtils.getString(context, R.string.hint_nick);
                break;
            case 28:
                title = ResourceUtils.getString(context, R.string.title_bds);
                hint = ResourceUtils.getString(context, R.string.hint_number);
                break;
            case 29:
                title = ResourceUtils.getString(context, R.string.title_thuraya);
                hint = ResourceUtils.getString(context, R.string.hint_number);
                break;
            case 30:
                title = ResourceUtils.getString(context, R.string.title_whatsapp);
                hint = ResourceUtils.getString(context, R.string.hint_number);
                break;
            // initModeFromIntent calls this method only when isCustomMode is true, so modes 26–30
            // are the ones handled here; the default branch logs an error and leaves the title and
            // hint empty.
            default:
                Log.e("UserInfoModActivity", "the mode type is not exits!");
                title = "";
                hint = "";
                break;
        }
        initCustomInput(defaultContent, title, hint);
    }
    private void initModeFromIntent() {
        // Both extras must be read before the branch below, because modType selects the layout and
        // fromName is used later by submitForCheck. init calls this method last, after every view
        // is found and every filter and listener is in place.
        fromName =getIntent().getStringExtra("from_name");
        modType = getIntent().getIntExtra("mod_type", 0);
        //修改备注
        if (modType == 8) {
            String remark = getIntent().getStringExtra("nicknameremark");
            remarkInput.setText(remark);
            CharSequence remarkSeq = remarkInput.getText();
            // For example, a 5-character remark shows "5/128" and puts the cursor after the last
            // character.
            int n = remarkSeq == null ? 0 : remarkSeq.length();
            remarkLengthText.setText(String.format("%d/%d", n, 128));
            if (remarkSeq != null) {
                remarkInput.setSelection(remarkSeq.length());
            }
            titleBackText.setText(ResourceUtils.getString(context, R.string.remark));
            titleBackText.setOnClickListener(v -> cancelRemark(v));
            showOnlyLayout(nicknameRemarkLayout);
            //修改群昵称
        } else if (modType == 6) {
            String handle = getIntent().getStringExtra("group_name");
            groupNicknameInput.setText(handle);
            // The counter here uses the length of the extra itself; later edits keep it current
            // through the group nickname TextWatcher.
            groupNameLengthText.setText(String.format("%d/%d", handle == null ? 0 : handle.length(), 128));
            CharSequence cs = groupNicknameInput.getText();
            if (cs != null) {
                groupNicknameInput.setSelection(cs.length());
            }
            titleBackText.setText(ResourceUtils.getString(context, R.string.group_nick));
            titleBackText.setOnClickListener(v -> cancelGroupName(v));
            showOnlyLayout(groupNickLayout);
            //修改群描述
        } else if (modType == 7) {
            String groupDescription = getIntent().getStringExtra("group_description");
            groupDescInput.setText(groupDescription);

            groupDescInput.setMaxLines(15);

            if (groupDescription != null) {
                groupDescInput.setSelection(groupDescInput.getText().length());
            }
            titleBackText.setText(ResourceUtils.getString(context, R.string.group_description));
            titleBackText.setOnClickListener(v -> cancelGroupDescription(v));
            showOnlyLayout(groupDescLayout);
            //修改群别名
        } else if (modType == 25) {
            String inputalias = getIntent().getStringExtra("group_alias");
            modInfoInput.setHint(ResourceUtils.getString(context,R.string.input_group_alias_hint,128));
            // Replaces the alias field's filter array with filterAlias, which caps the text at 128
            // characters.
            modInfoInput.setFilters(new InputFilter[] {
                    (charSequence, i, i1, spanned, i2, i3) -> filterAlias(charSequence, i, i1, spanned, i2, i3)
            });
            if (inputalias != null) {
                modInfoInput.setText(inputalias);
                CharSequence name = modInfoInput.getText();
                if (name != null) {
                    modInfoInput.setSelection(name.length());
                }

            }
            titleBackText.setText(ResourceUtils.getString(context, R.string.set_group_nickname));
            titleBackText.setOnClickListener(v -> cancelAlias(v));
            showOnlyLayout(modInfoLayout);
        } else if (isCustomMode()) {
            initCustomMode();
            showOnlyLayout(customLayout);
        } else {
            // This branch is the fallback for every modType not handled above. A gender extra of
            // "Female" or "Male" checks the matching radio, and a missing or empty one checks
            // female. Any other non-empty value checks nothing, so gender stays empty and saving
            // shows the choose-gender dialog.
            String nickname = getIntent().getStringExtra("nickname");
            String gender = getIntent().getStringExtra("gender");
            titleBackText.setText(ResourceUtils.getString(context, R.string.my_info_title_nick));
            titleBackText.setOnClickListener(v -> cancelNickname(v));
            nicknameInput.setText(nickname);
            CharSequence name = nicknameInput.getText();
            if (name != null) {
                nicknameInput.setSelection(name.length());
            }
            if (!TextUtils.isEmpty(gender)) {
                if (gender.equals("Female")) {
                    genderGroup.check(femaleRadio.getId());
                } else if (gender.equals("Male")) {
                    genderGroup.check(maleRadio.getId());
                }
            } else {
                genderGroup.check(femaleRadio.getId());
            }
            String signature = getIntent().getStringExtra("remark");
            signatureInput.setText(signature);
            CharSequence signtext = signatureInput.getText();
            if (signtext != null) {
                // Puts the cursor at the end of the signature, capped at index 300.
                int n = Math.min(300, signtext.length());
                signatureInput.setSelection(n, n);
            }
            showOnlyLayout(nickLayout);
        }
    }

    /**
     * Returns true only for modType 26, 27, 28, 29 or 30. The list is rebuilt on every call.
     */
    private boolean isCustomMode() {
        List<Integer> customMode = new ArrayList<>();
        customMode.add(26);
        customMode.add(27);
        customMode.add(28);
        customMode.add(29);
        customMode.add(30);
        return customMode.contains(modType);
    }
    //关闭敏感词提示框
    private void dismissGroupNickDialog(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void dismissNickDialog(View v) {
        getIBaseActivity().dismissAlertDialog();
    }
    private void dismissAliasDialog(View v) {
        getIBaseActivity().dismissAlertDialog();
    }
    //群别名
    private String returnGroupAlias(String inputalias,Boolean isfaile) {
        if(isfaile){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_gnickname));
        }else {
            Intent intent = new Intent();
            intent.putExtra("group_alias", inputalias.trim());
            setResult(RESULT_OK, intent);
            this.finish();
        }
        return "";
    }
    /**
     * Adds the inserted length to the field's current full length, so with 120 characters present,
     * pasting 10 gives 130, which is over 128. That shows the toast and shortens the insertion
     * through StringUtils.getInputContent. An empty insertion, such as a deletion, passes through
     * unchanged.
     */
    private CharSequence filterGroupNickname(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3){
        if (!TextUtils.isEmpty(charSequence)) {
            String orgText = groupNicknameInput.getText().toString();
            if (orgText.length() + charSequence.length() > 128) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 128));
                charSequence = StringUtils.getInputContent(groupNicknameInput.getText().toString(), charSequence.toString(), 128);
            }
        }
        return charSequence;
    }
    //性别
    private void onGenderChanged(RadioGroup group, int checkId) {
        // Stores the Sex enum name for the checked button; an unknown id leaves gender unchanged.
        if (checkId == maleRadio.getId()) {
            // Stores the Garderex.Sex name. This value is what the "gender" extra carries back to
            // the caller.
            gender = Garderex.Sex.Male.toString();
        } else if (checkId == femaleRadio.getId()) {
            gender = Garderex.Sex.Female.toString();
        }

    }
    /**
     * Is the first stage of the nickname save. When the nickname check's flag is true it shows a
     * toast and stops; otherwise it sends the signature for a second check under
     * "mx_userSignature". Only that second callback, returnNicknameAndGender, puts the result, so
     * both texts must pass before the activity finishes.
     */
    private String onNicknameChecked( String signature,String inputnickname,Boolean isfaile){
        if(isfaile){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_name));
        }else {
            JSONArray array = new JSONArray();
            array.add(signature);
            submitForCheck(array, "mx_userSignature", result -> returnNicknameAndGender(inputnickname,signature, (Boolean) result));
        }
        return "";
    }
    //保存昵称
    private void onNicknameSaveClick(View v) {
        // Gender must be chosen before any check runs; the dialog's button only closes the dialog.
        if (TextUtils.isEmpty(gender)) {
            AKeyDialog pd = new AKeyDialog(UserInfoModActivity.this);
            pd.setCanceledOnTouchOutside(true);
            pd.setPositiveButton(ResourceUtils.getString(context, R.string.know), vv -> dismissDialog(pd, vv));
            pd.setTip(ResourceUtils.getString(context, R.string.pls_choose_gander));
            pd.show();
            return;
        }
        if (checkNickname()) {
            // The nickname is trimmed here, while the signature is sent as typed even though
            // checkNickname measured its trimmed length.
            String inputnickname = nicknameInput.getText().toString().trim();
            String signature = signatureInput.getText().toString();
            //提交进行敏感词检查
            JSONArray array = new JSONArray();
            array.add(inputnickname);
            submitForCheck(array, "mx_userNickname", result -> onNicknameChecked(signature,inputnickname, (Boolean) result));
        }
    }
    //保存群别名
    private void onAliasSaveClick(View v) {
        // The Boolean from checkAliasInput is not used here; the asynchronous callback decides
        // whether the activity finishes.
        checkAliasInput();
    }
    /**
     * Is the callback for the remark check. When the flag is true it shows a toast; otherwise it
     * returns the remark as typed under "nicknameremark" with RESULT_OK.
     */
    private String returnRemark(String inputnick,Boolean isfaile){
        if(isfaile){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_remark));
        }else {
            Intent intent = new Intent();
            intent.putExtra("nicknameremark",inputnick );
            setResult(RESULT_OK, intent);
            this.finish();
        }
        return "";
    }
    //保存好友备注
    private void onRemarkSaveClick(View v) {
        // Only this length check runs before the server check; remarks have no local banned-word
        // test.
        if (checkRemark()) {
            String inputnick = remarkInput.getText().toString();
            //提交进行敏感词检查
            JSONArray array = new JSONArray();
            array.add(inputnick);
            submitForCheck(array, "mx_contactRemark", result -> returnRemark(inputnick, (Boolean) result));
        }
    }

    /**
     * Is the callback for the group nickname check. When the flag is false it returns the text
     * under "group_name" with RESULT_OK.
     */
    private String returnGroupName(String inputnick,Boolean isfaile){
        if(isfaile){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_gname));
        }else {
            Intent intent = new Intent();
            intent.putExtra("group_name", inputnick);
            setResult(RESULT_OK, intent);
            this.finish();
        }
        return "";
    }
    //保存群昵称
    private void onGroupNickSaveClick(View v) {
        // Group nickname and custom saves check that the XMPP connection is effective before doing
        // anything; the other save handlers do not check it.
        if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
            if (isGroupNickValid()) {
                String inputnick = groupNicknameInput.getText().toString();
                //提交进行敏感词检查
                JSONArray array = new JSONArray();
                array.add(inputnick);
                submitForCheck(array, "mx_groupNickname", result -> returnGroupName(inputnick, (Boolean) result));
            }

        } else {
            getIBaseActivity().showToast(R.string.message_server_unavailable);
        }
    }
    /**
     * Is the callback for the group description check. When the flag is false it returns the text
     * under "group_description" with RESULT_OK.
     */
    private String returnGroupDescription(String inputnick,Boolean isfaile){
        if(isfaile){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_announcement));
        }else {
            Intent intent = new Intent();
            intent.putExtra("group_description", inputnick);
            setResult(RESULT_OK, intent);
            this.finish();
        }
        return "";
    }
    //保存群描述
    private void onGroupDescSaveClick(View v) {
        String inputnick = groupDescInput.getText().toString();
        // For example, 2050 characters shows the too-long message followed by "2050", and nothing
        // is submitted. The filter on this field normally stops input above 2000 characters before
        // this point.
        int limit = 2000;
        if (inputnick.length() > limit) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_desc_too_long)+inputnick.length());
            return;
        }

        //提交进行敏感词检查
        JSONArray array = new JSONArray();
        array.add(inputnick);
        submitForCheck(array, "mx_groupAnnouncement", result -> returnGroupDescription(inputnick, (Boolean) result));

    }

    /**
     * Takes the dialog explicitly because it is static and is used from a lambda that captures the
     * dialog.
     */
    private static void dismissDialog(AKeyDialog pd, View v) {
        pd.dismiss();
    }
    /**
     * Is the second stage of the nickname save. It runs only after both checks are clear and
     * returns the nickname, the current gender field and the signature, the last under the
     * "remark" key.
     */
    private String returnNicknameAndGender( String inputnickname, String signature,Boolean isfaile){
        if(isfaile){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_sign));
        }else {
            Intent intent = new Intent();
            intent.putExtra("nickname", inputnickname);
            intent.putExtra("gender", gender);
            intent.putExtra("remark", signature);
            setResult(RESULT_OK, intent);
            this.finish();
        }
        return "";
    }
    /**
     * The cancel handlers differ. This one and cancelAlias and cancelCustom return an empty
     * intent, while cancelGroupName, cancelGroupDescription and cancelNickname still put the
     * current text, and gender for the nickname, into their RESULT_CANCELED intent.
     */
    private void cancelRemark(View v) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }
    private void cancelGroupName(View v) {
        Intent intent = new Intent();
        intent.putExtra("group_name", groupNicknameInput.getText().toString());
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }
    private void cancelGroupDescription(View v) {
        Intent intent = new Intent();
        intent.putExtra("group_description", groupDescInput.getText().toString());
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Uses the same rule as filterGroupNickname, applied to the alias field with a limit of 128.
     */
    private CharSequence filterAlias(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
        if (!TextUtils.isEmpty(charSequence)) {
            String orgText = modInfoInput.getText().toString();
            if (orgText.length() + charSequence.length() > 128) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 128));
                charSequence = StringUtils.getInputContent(modInfoInput.getText().toString(), charSequence.toString(), 128);
            }
        }
        return charSequence;
    }

    private void cancelAlias(View v) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    private void cancelNickname(View v) {
        Intent intent = new Intent();
        intent.putExtra("nickname", nicknameInput.getText().toString().trim());
        intent.putExtra("gender", gender);
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }
    //取消自定义输入
    private void cancelCustom(View v) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }
    //保存自定义输入项
    private void onCustomSaveClick(View v) {
        // Custom modes call checkCustomInput only, with no server check. The trimmed text is
        // returned under the same key that carried the default content in.
        if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
            if (checkCustomInput()) {
                Intent intent = new Intent();
                intent.putExtra("extra_default_content", customEdit.getText().toString().trim());
                setResult(RESULT_OK, intent);
                this.finish();
            }

        } else {
            getIBaseActivity().showToast(R.string.message_server_unavailable);
        }
    }

    /**
     * Sets only "mod_type" and "extra_default_content", so from_name is null; the custom modes
     * this serves never call submitForCheck. The request code equals modType, so the caller can
     * tell the results apart by mode.
     */
    public static void startForResult(Activity activity, int modType, String defaultContent) {
        Intent intent = new Intent(activity, UserInfoModActivity.class);
        intent.putExtra("mod_type", modType);
        intent.putExtra("extra_default_content", defaultContent);
        activity.startActivityForResult(intent, modType);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before the content view is set, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_modify_activity);
        init();
    }

    /**
     * A sec mode of "running_switch_on" gives the sec colours and selector; any other value, null
     * included, gives the unsec ones. It uses titleBackText, so it works only after init has run,
     * which onCreate ensures before onResume.
     */
    private void updateTitleTheme() {

        View titleview = findViewById(R.id.main_head);
        String secMode = AKeyManager.getInstance().getSecMode();
        if ("running_switch_on".equals(secMode)) {
            titleview.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleview.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Hides all six mode layouts and then shows only the one passed in, so each mode displays a
     * single form.
     */
    private void showOnlyLayout(ViewGroup layout) {
        List<LinearLayout> layoutList = Arrays.asList(nickLayout, groupNickLayout, groupDescLayout, nicknameRemarkLayout, modInfoLayout, customLayout);
        layoutList = new ArrayList<>(layoutList);
        for (ViewGroup viewGroup : layoutList) {
            viewGroup.setVisibility(View.GONE);
        }
        layout.setVisibility(View.VISIBLE);
    }

    private void initCustomInput(String confirmText, String hintTitleText, String hintInitText) {
        // Mode 26 gets an email hint that includes the 100-character limit; the other custom modes
        // get a generic hint.
        customEdit.setHint(modType == 26 ? ResourceUtils.getString(context, R.string.please_input_email, 100) : ResourceUtils.getString(context, R.string.et_hint_input));
        titleBackText.setText(hintTitleText);
        customHintText.setText(hintInitText);
        // A null or empty default leaves the box blank; otherwise the cursor goes after the last
        // pre-filled character.
        if (!TextUtils.isEmpty(confirmText)) {
            customEdit.setText(confirmText);
            customEdit.setSelection(confirmText.length(), confirmText.length());
        }
        titleBackText.setOnClickListener(v -> cancelCustom(v));
        customConfirmButton.setOnClickListener(v -> onCustomSaveClick(v));
    }

    /**
     * The order matters. Views are found first, then filters and watchers are attached, then the
     * click and radio listeners, and initModeFromIntent runs last. Because of this order, the text
     * that mode setup sets goes through the filters and updates the counters, and the initial
     * radio check reaches onGenderChanged.
     */
    protected void init() {
        titleBackText = findViewById(R.id.tv_title_back);
        nickLayout = (LinearLayout) findViewById(R.id.mod_nick_layout);
        groupNickLayout = (LinearLayout) findViewById(R.id.mod_group_nick_layout);
        groupDescLayout = (LinearLayout) findViewById(R.id.mod_group_descrp_layout);
        nicknameRemarkLayout = (LinearLayout) findViewById(R.id.mod_nicknameremark_layout);
        modInfoLayout = (LinearLayout) findViewById(R.id.mod_info_layout);
        customLayout = (LinearLayout) findViewById(R.id.ll_custom_new);

        Button nickCfmBtn = (Button) findViewById(R.id.nickname_cfm_btn);
        Button groupNickCfmBtn = (Button) findViewById(R.id.group_nickname_cfm_btn);
        Button groupDescCfmBtn = (Button) findViewById(R.id.group_descrip_cfm_btn);
        Button remarkCfmBtn = (Button) findViewById(R.id.nicknameremark_cfm_btn);
        Button modInfoCfmBtn = (Button) findViewById(R.id.mod_cfm_btn);

        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        nickLengthText = (TextView) findViewById(R.id.nick_length);
        signLengthText = (TextView) findViewById(R.id.sign_length);
        signatureInput = (EditText) findViewById(R.id.et_signature);

        groupNicknameInput = (EditText) findViewById(R.id.group_nickname_input);
        groupNameLengthText = (TextView) findViewById(R.id.group_name_length_limit);
        groupDescInput = (EditText) findViewById(R.id.group_descrip_input);
        remarkInput = (EditText) findViewById(R.id.nicknameremark_input);
        remarkLengthText = (TextView) findViewById(R.id.remark_length_limit);
        modInfoInput = (EditText) findViewById(R.id.mod_info_input);

        genderGroup = (RadioGroup) findViewById(R.id.gender_radio_grp);
        maleRadio = (RadioButton) findViewById(R.id.gender_radio_male);
        femaleRadio = (RadioButton) findViewById(R.id.gender_radio_female);

        customHintText = findViewById(R.id.tv_custom_hint);
        customEdit = findViewById(R.id.et_custom);


        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = null;
                // Text that starts or ends with a space is trimmed at once, and the cursor moves
                // to the end. For example, typing "ab " becomes "ab". The setText call runs this
                // watcher again, but the trimmed text has no edge spaces, so the second pass
                // stops.
                if (!TextUtils.isEmpty(text = nicknameInput.getText().toString()) && (text.startsWith(" ") || text.endsWith(" "))) {
                    nicknameInput.setText(text.trim());
                    nicknameInput.setSelection(nicknameInput.getText().length());
                }
                // Updates the nickname counter, for example "12/128".
                nickLengthText.setText(nicknameInput.getText().length() + "/128");

            }
        });

        groupDescInput.setFilters(new InputFilter[] { new InputFilter() {

            @Override
            public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                // Keeps only as many inserted characters as fit under 2000. For example, with 1995
                // characters present, a 10-character paste keeps its first 5; with no room left,
                // the insertion becomes empty.
                if (!TextUtils.isEmpty(charSequence)) {
                    String orgText = groupDescInput.getText().toString();
                    if (orgText.length() + charSequence.length() > 2000) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 2000));
                        int remain = 2000 - groupDescInput.getText().toString().length();
                        if (remain > 0) {
                            charSequence = charSequence.toString().substring(0,  2000 - groupDescInput.getText().toString().length());
                        } else {
                            charSequence = "";
                        }
                    }
                }
                return charSequence;
            }
        } });
        groupNicknameInput.setFilters(new InputFilter[] {
                (charSequence, i, i1, spanned, i2, i3) -> filterGroupNickname(charSequence, i, i1, spanned, i2, i3)
        });
        groupNicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                groupNameLengthText.setText(String.format("%d/%d", groupNicknameInput.getText().length(), 128));
            }
        });
        remarkInput.setFilters(new InputFilter[] { new InputFilter() {

            @Override
            public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                if (!TextUtils.isEmpty(charSequence)) {
                    String orgText = remarkInput.getText().toString();
                    // Unlike the other filters, this one subtracts the replaced range, dend minus
                    // dstart. For example, with 128 characters, replacing a 5-character selection
                    // with 3 new ones gives 126, which is accepted without a toast.
                    if (orgText.length() - (i3 - i2) + charSequence.length() > 128) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 128));
                        charSequence = StringUtils.getInputContent(remarkInput.getText().toString(), charSequence.toString(), 128);
                    }
                }
                return charSequence;
            }
        } });
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                remarkLengthText.setText(String.format("%d/%d", remarkInput.getText().length(), 128));
            }
        });

        nicknameInput.setHint(ResourceUtils.getString(context, R.string.boxtalk_input_name,128));
        nicknameInput.setFilters(new InputFilter[] { new InputFilter() {

            @Override
            public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                // An empty insertion, such as a deletion, is always allowed.
                if (TextUtils.isEmpty(charSequence)) {
                    return charSequence;
                }
                // Counts the text being edited (empty for setText) after trimming, less the range
                // being replaced. At 128 or more any insertion is refused.
                // If the insertion would go past 128, the text is cut down through
                // StringUtils.getInputContent.
                int count = spanned.toString().trim().length() - (i3 - i2);
                if (count >= 128) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 128));
                    return "";
                } else if(count + charSequence.length() > 128){
                    charSequence = StringUtils.getInputContent(nicknameInput.getText().toString(), charSequence.toString(), 128);
                    return charSequence;
                }
                else {
                    return charSequence;
                }
            }
        } });
        signatureInput.setHint(ResourceUtils.getString(context, R.string.please_input_signature));
        signatureInput.setFilters(new InputFilter[] { new InputFilter() {

            @Override
            public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                if (!TextUtils.isEmpty(charSequence)) {
                    String orgText = signatureInput.getText().toString();
                    // Uses the same full-length rule as the group nickname filter, with a limit of
                    // 200. For example, with 195 characters present, a 10-character paste shows
                    // the toast and is shortened.
                    if (orgText.length() + charSequence.length() > 200) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.code_login_11, 200));
                        charSequence = StringUtils.getInputContent(signatureInput.getText().toString(), charSequence.toString(), 200);
                    }

                }
                return charSequence;
            }
        } });
        signatureInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updates the signature counter, for example "40/200".
                signLengthText.setText(signatureInput.getText().length() + "/" + 200);
            }
        });

        customConfirmButton = findViewById(R.id.btn_custom_confirm);

        // Is set before initModeFromIntent, so the radio checked there already updates gender.
        genderGroup.setOnCheckedChangeListener((group, checkId)->onGenderChanged(group,checkId));
        remarkCfmBtn.setOnClickListener(v -> onRemarkSaveClick(v));
        groupNickCfmBtn.setOnClickListener(v -> onGroupNickSaveClick(v));
        groupDescCfmBtn.setOnClickListener(v -> onGroupDescSaveClick(v));
        nickCfmBtn.setOnClickListener(v -> onNicknameSaveClick(v));
        modInfoCfmBtn.setOnClickListener(v -> onAliasSaveClick(v));

        initModeFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the soft keyboard through the base activity after the activity is torn down.
        getIBaseActivity().closeInput();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume; the receiver is registered only while the activity
        // is resumed.
        this.unregisterReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_UPDATE_TITLE_THEME);
        // Registers through GardeRexUtils and then refreshes the title at once, so a theme change
        // made while the activity was paused is applied when it resumes.
        GardeRexUtils.registerNewReceiver(this, actionReceiver, filter);
        updateTitleTheme();
    }
}

package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.ChatMessage;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ResourceUtils;
import ak.smack.GarderexCall;
import app.im.ContextBroadcaster;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Garderex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The roles the server gives its accounts and what each may do, kept in the account's database.
 */
public class RoleManager {
    private static final RoleManager INSTANCE = new RoleManager();
    private final Map<String, Role> roles = new ConcurrentHashMap<>();
    private volatile String myRoleId;

    public static RoleManager getInstance() {
        return INSTANCE;
    }

    private DataBaseHelper db() {
        return MessageManager.getInstance().db();
    }

    private static Role mapRow(Cursor c, int i) {
        return JSON.parseObject(c.getString(c.getColumnIndexOrThrow("data")), Role.class);
    }

    /** Loads the stored roles. */
    public void initLocalRoles() {
        DataBaseHelper db = db();
        if (db == null) return;
        roles.clear();
        for (Role r : db.queryForList(RoleManager::mapRow, "SELECT * FROM im_role", null)) {
            if (r != null && r.getId() != null) roles.put(r.getId(), r);
        }
        myRoleId = AppConfigManager.getInstance().getMMKV().getString("my_role_id", null);
    }

    /** Reloads the roles from the server. 0 on success. */
    public int syncRoles() {
        try {
            Garderex.RoleListResponse r = GarderexCall.call("roles", Garderex.RoleListRequest.getDefaultInstance(),
                    Garderex.RoleListResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            DataBaseHelper db = db();
            roles.clear();
            if (db != null) db.deleteAllDataInTable("im_role");
            for (Garderex.RoleInfo info : r.getRoleList()) {
                Role role = JSON.parseObject(info.getContent(), Role.class);
                if (role == null) continue;
                role.setId(info.getId());
                roles.put(info.getId(), role);
                if (db != null) {
                    ContentValues v = new ContentValues();
                    v.put("id", info.getId());
                    v.put("data", JSON.toJSONString(role));
                    db.replace("im_role", v);
                }
            }
            myRoleId = r.getMyRoleId();
            AppConfigManager.getInstance().getMMKV().putString("my_role_id", myRoleId);
            User me = UserManager.getInstance().getUserMe();
            if (me != null) me.setUser_role_id(myRoleId);
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    public Role getRoleById(String id) {
        return id == null ? null : roles.get(id);
    }

    /** The role from the stored ones. */
    public Role getRoleByIdFromDam(String id) {
        Role r = getRoleById(id);
        if (r == null && id != null && db() != null) {
            r = db().queryForObject(RoleManager::mapRow, "SELECT * FROM im_role WHERE id=?", new String[]{id});
            if (r != null) roles.put(id, r);
        }
        return r;
    }

    /** This account's role; an empty role (nothing allowed) when the server named none. */
    public Role getUserMeRole() {
        Role r = getRoleById(myRoleId);
        return r != null ? r : new Role();
    }

    /**
     * What starting a chat with a user of the role does: 1 adds the user at once, 3 is
     * forbidden, 0 and 2 send a contact request. The role's add_friend_mode says which.
     */
    public int getRoleResult(Role role) {
        return role == null ? 0 : role.getAdd_friend_mode();
    }

    /** Whether users of the role show their identification badge. */
    public boolean isOpenIdentification(Role role) {
        return role != null && !TextUtils.isEmpty(role.getHead_shot_name());
    }

    /** The tip shown when this account's role forbids the message; "" when it may be sent. */
    public String judgeSpeakLimitByRole(ChatMessage m) {
        if (m == null) return "";
        Role role = getUserMeRole();
        if ("audio".equals(m.getType()) && !role.isAllow_send_voice_message()) {
            return ResourceUtils.getString(ContextBroadcaster.getResource(), app.im.R.string.sdk_role_no_voice);
        }
        return "";
    }
}

package ak.im.utils;

import app.util.CheckAction;

import java.util.HashMap;

/**
 * Map built at construction from the lower-cased user id and the action's total as text.
 */
class GardeRexUtils$14 extends HashMap<String, String> {
    final String userId;
    final CheckAction action;

    GardeRexUtils$14(String userId, CheckAction action) {
        this.userId = userId;
        this.action = action;
        put("id", userId.toLowerCase());
        put("tt", "" + action.total1());
    }
}

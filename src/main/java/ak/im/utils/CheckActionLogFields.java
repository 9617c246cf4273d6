/*
 * Builds a string map of log fields for a check action: the lower-cased user id under "id" and the
 * action's points time, as text, under "tt".
 */
package ak.im.utils;

import app.util.CheckAction;

import java.util.HashMap;

class CheckActionLogFields extends HashMap<String, String> {
    final String userId;
    final CheckAction action;

    CheckActionLogFields(String userId, CheckAction action) {
        this.userId = userId;
        this.action = action;
        put("id", userId.toLowerCase());
        put("tt", "" + action.pointsTime());
    }
}

/*
 * Builds a string map of log fields for a discover-server error: the lower-cased user id under
 * "id" and the response's error code, as text, under "t".
 */
package ak.im.utils;

import ak.im.module.AKCDiscoverGlobal;

import java.util.HashMap;

class DiscoverErrorLogFields extends HashMap<String, String> {
    final String userId;
    final AKCDiscoverGlobal.DiscoverServerResponse response;

    DiscoverErrorLogFields(String userId, AKCDiscoverGlobal.DiscoverServerResponse response) {
        this.userId = userId;
        this.response = response;
        put("id", userId.toLowerCase());
        put("t", "" + response.getError().getCode());
    }
}

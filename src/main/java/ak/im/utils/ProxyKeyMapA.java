/*
 * Builds a report map with type "4001" and a message that joins the given key with the configured
 * proxy upload URL.
 */
package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import java.util.HashMap;

class ProxyKeyMapA extends HashMap<String,String>{
        final String key;
        ProxyKeyMapA(String key) {
            super();
            this.key = key;
            put("t","4001");
            put("msg","key:"+key+",url:"+ AppConfigManager.getInstance().getProxyUpload());
        }

}

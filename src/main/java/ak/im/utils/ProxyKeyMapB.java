/*
 * Builds a report map when constructed, with type "4001" and a message holding the key and the
 * configured proxy upload URL.
 */
package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import java.util.HashMap;

class ProxyKeyMapB extends HashMap<String,String>{
            final String key;
            ProxyKeyMapB(String key) {
                super();
                this.key = key;
                put("t","4001");
                put("msg","key:"+key+",url:"+ AppConfigManager.getInstance().getProxyUpload());
            }

}

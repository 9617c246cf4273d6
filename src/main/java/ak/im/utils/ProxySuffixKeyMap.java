/*
 * Builds a report map with type "4001" whose message holds the key and the configured proxy upload
 * URL, with the suffix appended directly.
 */
package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;

import java.util.HashMap;

class ProxySuffixKeyMap extends HashMap<String,String>{
            final String key;
            final String suffix;
            ProxySuffixKeyMap(String key, String suffix) {
                super();
                this.key = key;
                this.suffix = suffix;
                put("t","4001");
                put("msg","key:"+key+",url:"+ AppConfigManager.getInstance().getProxyUpload()+suffix);
            }

}

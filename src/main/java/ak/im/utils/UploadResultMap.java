/*
 * Builds a report map for one upload result, holding the cloud type code, a main flag, fixed
 * values "e" 5 and "res" 1, the upload key, and a message with the link, size, main cloud and
 * code.
 */
package ak.im.utils;

import ak.im.module.AllUploadInfo;
import ak.im.module.Server;
import ak.im.module.UploadFileResult;

import java.util.HashMap;

class UploadResultMap extends HashMap<String,String>{
        final String cloudType;
        final int index;
        final AllUploadInfo info;
        final UploadFileResult result;
        final String mainCloud;
        final int code;
        UploadResultMap(String cloudType, int index, AllUploadInfo info, UploadFileResult result, String mainCloud,int code) {
            super();
            this.cloudType = cloudType;
            this.index = index;
            this.info = info;
            this.result = result;
            this.mainCloud = mainCloud;
            this.code = code;
            // The cloud type name is converted to its numeric value through Server.cloudTypeValue.
            put("t",""+ Server.cloudTypeValue(cloudType));
            // An index of -1 gives "c" = "0"; any other index gives "1".
            put("c",index==-1 ? "0":"1");//是否main
            put("e","5");
            put("k", info.uploadKey);
            put("res","1");
            put("msg","url:"+result.getCompleteLink()+",size:"+result.getmSize()+",main cloud is :"+mainCloud+"，code："+code);
        }

}

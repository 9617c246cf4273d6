// Stand-in for the cloud log producer SDK (not served). The app keeps clients of it but calls
// nothing on them: its cloud log calls are empty.
package com.aliyun.sls.android.producer;

public class LogProducerClient {
}

// Stand-in for the cloud log producer SDK's log record (not served). The app keeps a list of them
// but builds none.
package com.aliyun.sls.android.producer;

public class Log {
}

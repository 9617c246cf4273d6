// Stand-in for a phone maker's push SDK's UnRegisterStatus result (not served): the app receives it
// and reads nothing.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}

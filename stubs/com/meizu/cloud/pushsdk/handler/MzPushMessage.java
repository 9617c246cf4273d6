// Stand-in for a phone maker's push SDK's notification message (not served): the app only passes it
// on.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
}

/*
 * Wraps one Intent; two wrappers compare equal only when they are the same instance.
 */
package app.event

import android.content.Intent

class IntentEvent(val intent: Intent)

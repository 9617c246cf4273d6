/*
 * Wraps one Intent; it is a separate type from IntentEvent and compares by identity.
 */
package app.event

import android.content.Intent

class IntentHolder(val intent: Intent)

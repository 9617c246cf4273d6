package events

import android.content.Intent

/**
 * Hands intent to the launcher screen targetClass when no one is logged in.
 */
class LauncherEvent(@JvmField var intent: Intent? = null, @JvmField var targetClass: Class<*>? = null)

package ak.im.ui.activity

import android.content.Context

/** The screen's context, as the Kotlin screens read it (BaseActivity's getContext as a property). */
val BaseActivity.context: Context
    get() = this

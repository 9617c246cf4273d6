package ak.im.ui.activity

import android.os.Bundle
import app.im.LayoutRes

/**
 * The screen that the consent screen hands over to.
 */
class AKeyLauncherActivity : OldActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_akey_launcher)
    }
}

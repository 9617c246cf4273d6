/*
 * Shows the user's phone number formatted for its country and opens identity verification to
 * change it. The number comes from UserManager's current user, or from AppConfigManager when no
 * user is loaded. A null number on the user becomes an empty string. The screen stays registered
 * on EventBus from onCreate to onDestroy and closes on any CloseEvent.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import app.event.CloseEvent
import views.gone
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModifyPhoneActivity : SlideBaseActivity() {
    private var titleBack:TextView? = null
    private var phoneText:TextView? = null
    private var otherOpImage:ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_phone)
        titleBack=this.find(R.id.tv_title_back)
        phoneText=this.find(R.id.tv_phone)
        otherOpImage=this.find(R.id.iv_other_op)
        otherOpImage?.gone()
        titleBack?.text=ResourceUtils.getString(context, R.string.modify_phone)
        titleBack?.setOnClickListener {  finish() }
        val user=UserManager.getInstance().userMe
        var phone=if(user==null)AppConfigManager.getInstance().phone else{
            if(user.phone!=null)user.phone else ""
        }
        // The country is looked up from the number itself, and both go to newShowPhone to build
        // the displayed text.
        val helper=AppConfigManager.getInstance().getCountryBeanByPhone(phone)
        val showP=GardeRexUtils.newShowPhone(phone,helper)
        phoneText?.text=showP
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Takes the clicked View, the signature a layout onClick handler needs, and leaves this screen
     * open underneath.
     */
    fun changePhone(view: View){
      startActivity(Intent(this,IdentityVerifyActivity::class.java))
    }
        @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(v:CloseEvent){
        finish()
    }
}

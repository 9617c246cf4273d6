/*
 * Shows the passcode settings screen, which has a back button, a biometric switch and rows to
 * change or turn off the passcode. The biometric row is shown only when the device supports
 * biometrics and the user has them enabled, and the switch is synced from BiometricSettings.
 * Toggling the switch does not commit the change directly. The switch is reset with
 * setCheckedImmediatelyNoEvent, and its final state follows the result of a biometric prompt (to
 * turn biometrics off) or a passcode dialog (to turn them on). Turning off the passcode goes
 * through a confirmation alert before the passcode dialog opens.
 */
package app.blocklist

import app.im.R
import ak.im.sdk.manager.BiometricSettings
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.IBaseActivityProvider
import ak.im.ui.view.intfer.UserNightView
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKSwitchBtn
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils

class SecurityCodeFragment: LazyBaseFragment(){
    /**
     * Kept as a field so the authentication callbacks and refreshFaceIdUI can reset it after the
     * user taps it.
     */
    var faceIdBtn: AKSwitchBtn? = null
    var recyclerView: RecyclerView? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_security_code
    }

    private fun onBackClick(fragment: SecurityCodeFragment, view: View){
        (fragment.activity as UserNightView).closeFragment(fragment)
    }

    /**
     * Branches on the stored setting, not on the new checked value z. If biometrics are already in
     * use, the tap means turning them off, which needs a biometric check; otherwise it means
     * turning them on, which needs the passcode.
     */
    private fun onFaceIdToggled(fragment: SecurityCodeFragment, rootView: View?, button: CompoundButton, z: Boolean){
        if( BiometricSettings.getInstance().isUseBiometric()){
            Log.i(fragment.TAG,"verity biometric close")
            GardeRexUtils.verifyBiometric(fragment.activity as FragmentActivity, null,object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Log.i(fragment.TAG,"onAuthenticationError:$errorCode,$errString")
                    // After an error the setting is unchanged, so the switch goes back to on.
                    fragment.faceIdBtn?.setCheckedImmediatelyNoEvent(true)
                    // A lockout also disables biometrics for the user and hides the whole
                    // biometric row.
                    if (BiometricPrompt.ERROR_LOCKOUT == errorCode) {
                        UserManager.getInstance().setBiometricEnable(false)
                        rootView?.findViewById<View>(R.id.layout_face_id)?.let {
                            ViewUtils.gone(it)
                        }
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Only a successful check turns biometrics off in the stored settings.
                    BiometricSettings.getInstance().setUserBiometric(false,true)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    fragment.faceIdBtn?.setCheckedImmediatelyNoEvent(false)
                }
            })
        } else {
            Log.i(fragment.TAG,"verity biometric open")
            // The switch is put back off first and turns on only when the dialog reports success;
            // the lambda returns the result unchanged.
            fragment.faceIdBtn?.setCheckedImmediatelyNoEvent(false)
            GardeRexUtils.showSecurityCodeDialog(fragment.activity, 5)
            { result ->
                if (result) {
                    fragment.faceIdBtn?.setCheckedImmediatelyNoEvent(true)
                } else {
                    fragment.faceIdBtn?.setCheckedImmediatelyNoEvent(false)

                }
                result
            }
        }
    }

    private fun onChangeCodeClick(fragment: SecurityCodeFragment, view: View){
        GardeRexUtils.showSecurityCodeDialog(fragment.activity, 2)
    }

    /**
     * Asks for confirmation first: confirming opens the passcode dialog, and cancelling only
     * dismisses the alert.
     */
    private fun onStopCodeClick(fragment: SecurityCodeFragment, view: View){
        (fragment.activity as IBaseActivityProvider).getIBaseActivity().showAlertDialog(ResourceUtils.getString(fragment.activity, R.string.lng_security_passcode_close_alert),
                ResourceUtils.getString(fragment.activity, R.string.lng_security_passcode_close_tip),
                ResourceUtils.getString(fragment.activity, R.string.lng_security_passcode_close_action),
                ResourceUtils.getString(fragment.activity, R.string.cancel),
                R.color.red,
                R.color.blue_bonchat,
                { v -> onStopCodeConfirmed(fragment, v) },
                { v -> onStopCodeCancelled(fragment, v) })
    }

    private fun onStopCodeConfirmed(fragment: SecurityCodeFragment, view: View){
        GardeRexUtils.showSecurityCodeDialog(fragment.activity, 3)
    }

    private fun onStopCodeCancelled(fragment: SecurityCodeFragment, view: View){
        (fragment.activity as IBaseActivityProvider).getIBaseActivity().dismissAlertDialog()
    }

    override fun onCreateViewAfterViewStubInflated(containerView: View?) {
        containerView?.findViewById<ImageView>(R.id.back)?.setOnClickListener{ onBackClick(this, it) }
        faceIdBtn = containerView?.findViewById<AKSwitchBtn>(R.id.btn_face_id)
        val faceIdLayout = containerView?.findViewById<View>(R.id.layout_face_id)
        // Hidden unless both conditions hold; the lockout path in onFaceIdToggled hides this same
        // row.
        faceIdLayout?.visibility = if (GardeRexUtils.isBiometricAvailable(context)
                && UserManager.getInstance().isBiometricEnable()) View.VISIBLE else View.GONE
        faceIdBtn?.setOnCheckedChangeListener { b, isChecked -> onFaceIdToggled(this, containerView, b, isChecked) }
        // Syncs the switch with the stored setting after the listener is attached.
        refreshFaceIdUI()
        containerView?.findViewById<View>(R.id.layout_change_security_code)?.setOnClickListener{ onChangeCodeClick(this, it) }
        containerView?.findViewById<View>(R.id.layout_stop_security_code)?.setOnClickListener{ onStopCodeClick(this, it) }
    }

    companion object

    fun refreshFaceIdUI() {
        // Sets the switch to the stored biometric setting.
        faceIdBtn?.setCheckedImmediatelyNoEvent(BiometricSettings.getInstance().isUseBiometric())
    }
}

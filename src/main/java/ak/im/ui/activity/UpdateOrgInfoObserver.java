/*
 * Handles the server reply to the organization update sent from OrganizationEditActivity. It holds
 * that screen along with the organization, department and duty texts that were sent. A non-null
 * response passes those texts to notifyOrgResult, which closes the screen; errors are reported,
 * and the progress dialog is removed on completion or on error.
 */
package ak.im.ui.activity;

import ak.im.module.AKStrException;
import ak.im.module.IQException;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class UpdateOrgInfoObserver extends RxObserver {
    final OrganizationEditActivity activity;
    final String orgText;
    final String groupText;
    final String dutyText;

    UpdateOrgInfoObserver(OrganizationEditActivity activity,String orgText,String groupText,String dutyText){
        this.activity = activity;
        this.orgText = orgText;
        this.groupText = groupText;
        this.dutyText = dutyText;
    }

    @Override
    public void onComplete() {
        activity.getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void onError(Throwable throwable) {
        if(throwable!=null){
            throwable.printStackTrace();
        }
        // An IQException goes to the shared handler and an AKStrException shows its message; any
        // other error is only logged.
        if(throwable instanceof IQException){
            GardeRexUtils.handleIQException((IQException) throwable);
        }else if(throwable instanceof AKStrException){
            activity.getIBaseActivity().showToast(((AKStrException) throwable).des);
        }
        Log.w("OrganizationEditActivity","update org info failed");
        activity.getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void onNext(Object o) {
        onNext((Garderex.UserPublicSetResponse) o);
    }

    /**
     * A null response leaves the screen open; the dialog is still dismissed in onComplete.
     */
    public void onNext(Garderex.UserPublicSetResponse value) {
        if(value!=null){//操作成功
            activity.notifyOrgResult(orgText,groupText,dutyText);
        }
    }
}

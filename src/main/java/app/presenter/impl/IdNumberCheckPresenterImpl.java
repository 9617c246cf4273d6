/*
 * Checks the ID number from the view and returns a short. 0 means valid, 1 means empty or under 18
 * characters, and 2 means bad format; each failure also shows a toast.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.utils.StringUtils;
import presenters.IdNumberCheckPresenter;
import views.IdNumberCheckView;

import android.text.TextUtils;

public class IdNumberCheckPresenterImpl implements IdNumberCheckPresenter {

    private IdNumberCheckView view;

    public IdNumberCheckPresenterImpl(IdNumberCheckView idNumberCheckView) {
        view = idNumberCheckView;
    }


    @Override
    public short checkIDNO() {
        String iDNO = view.getIDNO();

        if(TextUtils.isEmpty(iDNO)){
            view.showToastView(StringUtils.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }

        if (iDNO.length()<18){
            view.showToastView(StringUtils.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }


        // matches() tests the whole string, so 17 digits then "x" passes, while a 19-digit value
        // returns 2.
        String regex = "\\d{17}[0-9xX]";
        if(!iDNO.matches(regex)){
            view.showToastView(StringUtils.getStrByResId(R.string.illegal_id_no));
            return 2;
        }

        return 0;
    }

}

package ui;

import android.view.ViewGroup;

import java.util.List;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.ui.activity.IBaseActivityProvider;
import presenter.UploadPresenter;

/**
 * The workflow form as its presenter builds, reads and checks it.
 */
public interface IWorkflowView extends IBaseActivityProvider {
    void inflateTitle(String title);

    void addViewByType(BaseWorkflow workflow, BaseField field);

    void addSubmitView();

    /** The view group that shows this field, or null. */
    ViewGroup queryViewByBaseField(BaseField field);

    /** What the user entered or picked in the field's view. */
    String selectViewValue(ViewGroup parent, BaseField field);

    List<String> querySelectedUser(BaseField field);

    UploadPresenter queryUploadPresenter(ViewGroup parent);

    void hintError(BaseField field);

    void hintInputTooShort(ViewGroup parent, String name, int minLen);

    void hintStartTimeBiggerThanEndTime(ViewGroup group, BaseField startTime, BaseField endTime);

    void hideHint(ViewGroup group);

    void toDetailsActivity(String workflowId);

    void reallyWantToFinish();
}

package presenter;

import android.net.Uri;

import java.util.ArrayList;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.TransmissionBean;
import io.reactivex.Flowable;

/**
 * Builds a workflow form from its fields, checks what the user filled in and submits it.
 */
public interface IWorkflowPresenter {
    void initializeViewByType(String type);

    BaseWorkflow getCurrentWorkflow();

    boolean checkBaseFieldsBeforeSubmit(boolean isShowToast);

    /** Whether the user has filled in anything yet. */
    boolean checkIsInputSmt();

    boolean checkIsPDFFile(String path);

    void handlePickedAreaData(String jsonArray);

    void handleSelectedUsers(ArrayList<String> users);

    void removeSignatureAreaForUser(String name);

    void startPreviewPDFWithKingGrid(TransmissionBean bean);

    void submitWorkflow(String approvalType);

    /** Copies the picked document into the app's files and emits the copy's path. */
    Flowable<String> transferUriToPath(Uri uri);

    UploadPresenter currentUploadPresenter();

    void updateCurrentUploadPresenter(UploadPresenter uploadPresenter);

    /** The adapter of the users picked in the form's user field, or null when the form shows no such field. */
    app.ui.adapter.UserAvatarAdapter getUserFieldAdapterByBaseField(BaseField bf);

    /** Remembers the user field (and its adapter) that the user picker about to open fills. */
    void prepareForSelectUsers(app.ui.adapter.UserAvatarAdapter adapter, BaseField baseField);
}

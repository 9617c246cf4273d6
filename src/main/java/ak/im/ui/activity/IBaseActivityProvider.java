/*
 * Exposes a host's IBaseActivity; DownloadRecordFragment casts its activity to this type.
 */
package ak.im.ui.activity;

public interface IBaseActivityProvider {
    IBaseActivity getIBaseActivity();
}

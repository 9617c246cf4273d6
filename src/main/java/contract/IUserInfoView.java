package contract;

/**
 * The older user info screen; its presenter drives it as any UserInfoView.
 */
public interface IUserInfoView extends UserInfoView {
}

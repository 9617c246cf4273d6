package ak.smack;

/**
 * The outcome of a login: 0 for success, otherwise a code that the login screen turns into its
 * dialog (401 refused, 403 locked, 4 and 8 connection failures, 901 conflict, ...).
 */
public class EnvironmentResult {
    public static final int SUCCESS = 0;
    /** The server could not be reached. */
    public static final int CONNECT_FAILED = 4;
    /** The connection broke during login. */
    public static final int CONNECTION_LOST = 8;
    public static final int NOT_AUTHORIZED = 401;
    public static final int ACCOUNT_LOCKED = 403;
    public static final int CONFLICT = 901;
    /** Deactivated accounts that can still be recovered. */
    public static final int DEACTIVATED_RECOVERABLE = 905;
    /** Logged in on another device of a newer kind. */
    public static final int LOGIN_CONFLICT_NEW = 906;
    /** A secondary device must be confirmed on the main device first. */
    public static final int NEED_MAIN_DEVICE = 907;

    public int code;
    public String description;
    public AKLoginException exception;

    public EnvironmentResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public EnvironmentResult(int code, String description, AKLoginException exception) {
        this(code, description);
        this.exception = exception;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public static boolean isDeactivateAccountWithRecovery(int code) {
        return code == DEACTIVATED_RECOVERABLE;
    }

    public static boolean isLoginConflictNew(int code) {
        return code == LOGIN_CONFLICT_NEW;
    }

    public static boolean isLoginNeedMainDev(int code) {
        return code == NEED_MAIN_DEVICE;
    }

    @Override
    public String toString() {
        return "EnvironmentResult{code=" + code + ", description=" + description + "}";
    }
}

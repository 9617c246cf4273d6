package ak.im.module;

/**
 * The anti-fraud tip that the server sends.
 */
public class SystemFraudTipData {
}

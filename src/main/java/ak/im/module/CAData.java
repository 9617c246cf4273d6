package ak.im.module;

/**
 * The certificate data shown on the certificate screen.
 */
public class CAData {
}

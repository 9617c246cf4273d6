package ak.im.module;

/**
 * One account application found by the apply query.
 */
public class ApplyItem {
}

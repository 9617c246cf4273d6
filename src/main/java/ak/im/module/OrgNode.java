package ak.im.module;

/**
 * A department node of the organization tree.
 */
public class OrgNode extends BaseNode {
}

package ak.im.module;

/**
 * How a server address is looked up, printed in logs.
 */
public class ServerGetPolicyF {
    private int policy;

    public ServerGetPolicyF(int policy) {
        this.policy = policy;
    }

    @Override
    public String toString() {
        return "ServerGetPolicyF(policy=" + policy + ")";
    }
}

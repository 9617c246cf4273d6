package ak.im.module;

import com.asim.protobuf.Garderex;

/**
 * The server refused an upload token; carries its result code and description.
 */
public class TokenException extends RuntimeException {
    public final Garderex.OpBaseResult mResult;

    public TokenException(Garderex.OpBaseResult result) {
        super(result.getReturnCode() + ":" + result.getDescription());
        this.mResult = result;
    }
}

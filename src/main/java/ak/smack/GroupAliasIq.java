package ak.smack;

import com.asim.protobuf.Garderex;

/**
 * Sets the user's alias in a group. The answer tells "success" or "failed" and the group's and
 * the group list's new version codes.
 */
public class GroupAliasIq extends GarderexIQ {
    public static final String ELEMENT = "mucroomalias";

    static {
        register(ELEMENT, GroupAliasIq::new);
    }

    /** "success" or "failed"; the same as {@link #result}. */
    public String status;
    public String result;
    private long mGroupVersionCode;
    private long mListVersionCode;
    private Garderex.MucRoomAliasSetResponse response;

    /** An answer, filled by the parser. */
    GroupAliasIq() {
        super(ELEMENT);
    }

    /** For the group (its simple name) and the alias; an empty alias clears it. */
    public GroupAliasIq(String groupSimpleName, String alias) {
        super(ELEMENT);
        setRequest(Garderex.MucRoomAliasSetRequest.newBuilder().setRoom(groupSimpleName == null ? "" : groupSimpleName)
                .setAlias(alias == null ? "" : alias).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = Garderex.MucRoomAliasSetResponse.parseFrom(payload);
        result = response.getResult().getReturnCode() == 0 ? "success" : "failed";
        status = result;
        mGroupVersionCode = response.getVersioncode();
        mListVersionCode = response.getListversioncode();
    }

    public long getmGroupVersionCode() {
        return mGroupVersionCode;
    }

    public long getmListVersionCode() {
        return mListVersionCode;
    }

    public Garderex.MucRoomAliasSetResponse getmResponse() {
        return response;
    }
}

package ak.smack;

import ak.im.module.TranslateConfigData;

import com.asim.protobuf.Garderex;

/**
 * Asks for a translation of a text of a chat into a language. The translation comes in the
 * answer, or later, matched by the random id.
 */
public class TranslateRequestIQ extends GarderexIQ {
    public static final String ELEMENT = "translate";

    static {
        register(ELEMENT, TranslateRequestIQ::new);
    }

    private Garderex.TranslateInfoIQResponse response;

    /** An answer, filled by the parser. */
    TranslateRequestIQ() {
        super(ELEMENT);
    }

    /**
     * For the chat's translation setting, the text, the id that matches the answer, the target
     * language and the source language ("" for the chat's setting, or detection).
     */
    public TranslateRequestIQ(TranslateConfigData config, String content, String randomId, String targetLan, String sourceLan) {
        super(ELEMENT);
        String source = sourceLan != null && !sourceLan.isEmpty() ? sourceLan
                : config != null && config.getSourceLan() != null ? config.getSourceLan() : "";
        String with = config != null && config.getWith() != null ? config.getWith() : "";
        setRequest(Garderex.TranslateInfoRequest.newBuilder().setWith(with).setContent(content == null ? "" : content)
                .setRandomId(randomId == null ? "" : randomId).setTargetLan(targetLan == null ? "" : targetLan)
                .setSourceLan(source).build(), null);
    }

    @Override
    protected void parseResponse(byte[] payload) throws Exception {
        response = Garderex.TranslateInfoIQResponse.parseFrom(payload);
    }

    public Garderex.TranslateInfoIQResponse getMResponse() {
        return response;
    }
}

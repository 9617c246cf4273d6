package imserver;

import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Stands in for the SMS gateway: sends a random six-digit code to a phone and keeps each phone's inbox. */
public final class SmsGateway {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<String>> inbox = new ConcurrentHashMap<>();
    /** Who reads each text as it is sent (the phone, the text), or null. */
    private volatile BiConsumer<String, String> reader;

    /** Makes a code and sends it to the phone; returns the code. */
    String send(String phone) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        deliver(phone, code);
        return code;
    }

    /** Sends a code made elsewhere to the phone. */
    void deliver(String phone, String code) {
        inbox.computeIfAbsent(phone, p -> new CopyOnWriteArrayList<>()).add(code);
        BiConsumer<String, String> r = reader;
        if (r != null) r.accept(phone, code);
    }

    /** Hands each text that is sent from now on to the reader, as the phone's owner reads it. */
    public void setReader(BiConsumer<String, String> reader) {
        this.reader = reader;
    }

    /** The last code sent to the phone, or null: what the phone's owner reads. */
    public String lastCodeTo(String phone) {
        List<String> codes = inbox.get(phone);
        return codes == null || codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }
}

package imserver;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Stands in for the mail service: mails a random six-digit code to an address and keeps each address's inbox. */
public final class MailGateway {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<String>> inbox = new ConcurrentHashMap<>();
    /** Who reads each mail as it is sent (the address, the text), or null. */
    private volatile BiConsumer<String, String> reader;

    /** Makes a code and mails it to the address; returns the code. */
    String send(String address) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        inbox.computeIfAbsent(address, a -> new CopyOnWriteArrayList<>()).add(code);
        BiConsumer<String, String> r = reader;
        if (r != null) r.accept(address, code);
        return code;
    }

    /** Hands each mail that is sent from now on to the reader, as the address's owner reads it. */
    public void setReader(BiConsumer<String, String> reader) {
        this.reader = reader;
    }

    /** The last code mailed to the address, or null. */
    public String lastCodeTo(String address) {
        List<String> codes = inbox.get(address);
        return codes == null || codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }
}

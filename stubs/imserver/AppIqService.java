// Stand-in for the app's IM server: answers the app's own protocol (Garderex messages carried
// base64 in <NAME xmlns='urn:xmpp:garderex:NAME'>) from what it was sent and stored.
package imserver;

import com.asim.protobuf.Garderex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the app's Garderex IQs. Each handler is registered under urn:xmpp:garderex: plus its
 * name, and the request text is Base64-decoded and parsed as a protobuf message; the answer is
 * built the same way and returned Base64-encoded. Users are keyed by the lower-case local part of
 * their JID. All state is held in memory: complaints, passcode MD5s with a count of failures and a
 * timed lockout, security phones, cancellation applications, top messages and push settings.
 * Pending codes are keyed by a random request id, and takeCode uses one up only when the user,
 * purpose and code match before it expires. Codes reach a phone only through sms, when it is set;
 * the public methods seed data and read codes. The push, pushstatus and clearmsg handlers take
 * plain XML instead.
 */
public final class AppIqService {
    public static final String NAMESPACE_PREFIX = "urn:xmpp:garderex:";
    private static final long DEFAULT_TOKEN_VALIDITY_MS = 60 * 60 * 1000L;

    private final SecureRandom random = new SecureRandom();

    void registerOn(ImServer server) {
        registerAppIqs(server);
    }

    private static Garderex.OpBaseResult ok() {
        return Garderex.OpBaseResult.newBuilder().setReturnCode(0).build();
    }

    // ---------------------------------------------------------------------------------------
    // The app's own IQs: complaints, passcodes, the security phone, multi-factor codes, group
    // aliases, account cancellation, top messages, translation and push settings. The data that
    // the rest of the server does not keep is kept here.
    // ---------------------------------------------------------------------------------------

    /** Complaints per page of a complaint history. */
    static final int COMPLAINT_PAGE_SIZE = 20;
    /** Where complaint images are served, relative to the app server's base URL. */
    static final String COMPLAINT_IMAGE_PREFIX = "complaint/images/";
    static final int COMPLAINT_ALREADY_HANDLED = 20112;
    static final int COMPLAINT_ALREADY_CANCELED = 20113;
    /** Wrong passcodes in a row before the user is punished, and for how long. */
    static final int PASSCODE_MAX_FAILURES = 5;
    static final long PASSCODE_PUNISHMENT_MS = 10 * 60 * 1000L;
    /** How long a code sent by SMS or for a multi-factor check stays valid. */
    static final long CODE_VALIDITY_MS = 10 * 60 * 1000L;

    /** A complaint of a user about a user or group (the target). */
    public static final class Complaint {
        public final String id;
        /** Local parts of the JIDs. */
        public final String user;
        public final String target;
        public final String type;
        /** The content, AES-encrypted with the complaint key, Base64. */
        public final String content;
        public final String phone;
        public final long submitTime;
        public final List<String> images;
        final List<Garderex.ComplainHandledContent> replies = new ArrayList<>();
        Garderex.ComplainStatus status; // null while waiting
        boolean read = true;

        Complaint(String id, String user, String target, String type, String content, String phone, long submitTime, List<String> images) {
            this.id = id;
            this.user = user;
            this.target = target;
            this.type = type;
            this.content = content;
            this.phone = phone;
            this.submitTime = submitTime;
            this.images = images;
        }

        /** The thread of the complaint: "user:target", local parts. */
        String thread() {
            return user + ":" + target;
        }
    }

    /** A code the server sent (by SMS, or for a multi-factor check) and what it is for. */
    private static final class PendingCode {
        final String user;
        final String code;
        final String purpose;
        final Object payload;
        final long expiresAt;

        PendingCode(String user, String code, String purpose, Object payload, long expiresAt) {
            this.user = user;
            this.code = code;
            this.purpose = purpose;
            this.payload = payload;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Complaint> complaints = new LinkedHashMap<>();
    private volatile String complaintKey;
    private final Map<String, String> passcodes = new ConcurrentHashMap<>();
    private final Map<String, Integer> passcodeFailures = new ConcurrentHashMap<>();
    private final Map<String, Long> punishedUntil = new ConcurrentHashMap<>();
    private final Map<String, PendingCode> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, String> securityPhones = new ConcurrentHashMap<>();
    /** Multi-factor codes are four digits, as the app's code input takes them. */
    private static final int MFA_CODE_DIGITS = 4;
    private final Map<String, Garderex.QueryCancelUserResponse> cancelApplications = new ConcurrentHashMap<>();
    private final Map<String, List<Garderex.TopMessage>> topMessages = new HashMap<>();
    private final Map<String, Set<String>> confirmedTopMessages = new HashMap<>();
    private final Set<String> pushUsers = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> pushStatus = new HashMap<>();
    private final Map<String, Long> privateInfoVersions = new HashMap<>();

    /** Like handle, with the user named by the local part of the JID (as the app names users). */
    private void appHandle(ImServer server, String name, Handler handler) {
        handle(server, name, (u, r) -> handler.answer(key(u), r));
    }

    private void registerAppIqs(ImServer server) {
        appHandle(server, "complainkey", (u, r) -> {
            Garderex.ComplainKeyRequest.parseFrom(r);
            return Garderex.ComplainKeyResponse.newBuilder().setResult(ok()).setKey(complaintKey()).build().toByteArray();
        });
        appHandle(server, "complainhistory", (u, r) -> complainHistory(u, Garderex.ComplainHistoryRequest.parseFrom(r)));
        appHandle(server, "complaintdetails", (u, r) -> complaintDetails(u, Garderex.ComplaintDetailsRequest.parseFrom(r)));
        appHandle(server, "querynewcomplaint", (u, r) -> queryNewComplaint(u, Garderex.QueryNewComplaintRequest.parseFrom(r)));
        appHandle(server, "complaintsetread", (u, r) -> {
            Garderex.ComplaintSetReadRequest q = Garderex.ComplaintSetReadRequest.parseFrom(r);
            synchronized (complaints) {
                for (String id : q.getIdList()) {
                    Complaint c = complaints.get(id);
                    if (c != null && c.user.equals(u)) c.read = true;
                }
            }
            return Garderex.ComplaintSetReadResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        appHandle(server, "cancelcomplaint", (u, r) -> cancelComplaint(u, Garderex.CancelComplaintRequest.parseFrom(r)));
        appHandle(server, "cancelcomplaintsubmit", (u, r) -> cancelComplaintSubmit(u, Garderex.CancelComplaintSubmitRequest.parseFrom(r)));
        appHandle(server, "checkpasscode", (u, r) -> checkPasscode(u, Garderex.CheckPasscodeRequest.parseFrom(r)));
        appHandle(server, "useraskeystate", (u, r) -> {
            Garderex.UserASKeyStateRequest.parseFrom(r);
            Garderex.UserASKeyStateResponse.Builder b = Garderex.UserASKeyStateResponse.newBuilder();
            long left = punishmentLeft(u);
            if (left > 0) {
                b.setUserstate("punishment").setResult(result(0, "Too many wrong passcodes. Try again in " + minutes(left) + " minutes."));
            } else {
                b.setUserstate("available").setResult(ok());
            }
            return b.build().toByteArray();
        });
        appHandle(server, "mfasendcode", (u, r) -> {
            Garderex.MFASendCodeRequest q = Garderex.MFASendCodeRequest.parseFrom(r);
            Garderex.MFASendCodeResponse.Builder b = Garderex.MFASendCodeResponse.newBuilder();
            if (!securityPhones.containsKey(u)) return b.setResult(result(1, "No security phone is bound.")).build().toByteArray();
            return b.setResult(ok()).setReqid(newCode(u, "mfa", q.getScene(), MFA_CODE_DIGITS)).build().toByteArray();
        });
        appHandle(server, "mfaverify", (u, r) -> {
            Garderex.MFAVerifyCodeRequest q = Garderex.MFAVerifyCodeRequest.parseFrom(r);
            Garderex.MFAVerifyCodeResponse.Builder b = Garderex.MFAVerifyCodeResponse.newBuilder();
            PendingCode p = takeCode(u, q.getReqid(), q.getCode(), "mfa");
            if (p == null) return b.setResult(result(1, "The code is wrong or has expired.")).build().toByteArray();
            return b.setResult(ok()).setToken(token()).build().toByteArray();
        });
        appHandle(server, "securityphone", (u, r) -> securityPhone(u, Garderex.SecurityPhoneRequest.parseFrom(r)));
        appHandle(server, "securityoperation", (u, r) -> securityOperation(u, Garderex.SecurityOperationRequest.parseFrom(r)));
        appHandle(server, "querycanceluser", (u, r) -> {
            Garderex.QueryCancelUserRequest.parseFrom(r);
            Garderex.QueryCancelUserResponse applied = cancelApplications.get(u);
            return (applied != null ? applied : Garderex.QueryCancelUserResponse.newBuilder().setResult(ok()).setIsApplying(false).build()).toByteArray();
        });
        appHandle(server, "topmessagequery", (u, r) -> topMessageQuery(u, Garderex.TopMessageQueryRequest.parseFrom(r)));
        appHandle(server, "topmessageconfirm", (u, r) -> {
            Garderex.TopMessageConfirmRequest q = Garderex.TopMessageConfirmRequest.parseFrom(r);
            synchronized (topMessages) {
                Set<String> confirmed = confirmedTopMessages.computeIfAbsent(u, k -> new HashSet<>());
                for (long seq : q.getSeqNosList()) confirmed.add(q.getSessionId() + "#" + seq);
            }
            return Garderex.TopMessageConfirmResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        appHandle(server, "translate", (u, r) -> {
            Garderex.TranslateInfoRequest q = Garderex.TranslateInfoRequest.parseFrom(r);
            // This server has no translation service: the answer says so, for the request's id.
            return Garderex.TranslateInfoIQResponse.newBuilder()
                    .setResult(result(1, "Translation is not available on this server."))
                    .setTransInfoRespsonse(Garderex.TranslateInfoResponse.newBuilder().setRandomId(q.getRandomId())
                            .setTranRes(Garderex.TranslateResult.TranslateFailed))
                    .build().toByteArray();
        });
        server.registerIqHandler(NAMESPACE_PREFIX + "push", request -> {
            String action = xmlField(request.innerXml, "action");
            if ("add".equals(action)) pushUsers.add(key(request.fromBare));
            else if ("remove".equals(action)) pushUsers.remove(key(request.fromBare));
            else throw new IqHandler.IqError("bad-request", "unknown push action: " + action);
            return null;
        });
        server.registerIqHandler(NAMESPACE_PREFIX + "pushstatus", request -> {
            String jid = xmlField(request.innerXml, "jid");
            String status = xmlField(request.innerXml, "status");
            if (jid == null || !("open".equals(status) || "close".equals(status))) {
                throw new IqHandler.IqError("bad-request", "a jid and a status of open or close are needed");
            }
            synchronized (pushStatus) {
                pushStatus.computeIfAbsent(key(request.fromBare), k -> new HashMap<>()).put(jid, status);
                return String.valueOf(privateInfoVersions.merge(key(request.fromBare), 1L, Long::sum));
            }
        });
        // No conference records are kept here, so there is nothing to drop.
        server.registerIqHandler(NAMESPACE_PREFIX + "clearmsg", request -> null);
    }

    /** Records a complaint (as the app's HTTP complaint form does); the content is encrypted here. */
    public String addComplaint(String user, String target, String type, String content, String phone, List<String> images) {
        String id = "c" + Long.toString(Math.abs(random.nextLong()), 36);
        Complaint c = new Complaint(id, key(user), key(target), type, encrypt(content), phone, System.currentTimeMillis(),
                images == null ? List.of() : List.copyOf(images));
        c.read = true;
        synchronized (complaints) {
            complaints.put(id, c);
        }
        return id;
    }

    /** Answers a complaint: it becomes handled and, until read, new to its user. */
    public void replyToComplaint(String id, String reply) {
        synchronized (complaints) {
            Complaint c = complaints.get(id);
            if (c == null) throw new IllegalArgumentException("no complaint " + id);
            c.replies.add(Garderex.ComplainHandledContent.newBuilder().setHandledContent(reply).setHandledTime(System.currentTimeMillis()).build());
            c.status = Garderex.ComplainStatus.handled;
            c.read = false;
        }
    }

    /** Sets the MD5 of the user's passcode. */
    public void setPasscode(String user, String md5) {
        passcodes.put(key(user), md5.toLowerCase(Locale.ROOT));
    }

    /** The user's security phone, or null. */
    public String securityPhoneOf(String user) {
        return securityPhones.get(key(user));
    }

    /** Binds the user's security phone, as the user does with the code sent to it. */
    public void bindSecurityPhone(String user, String phone) {
        securityPhones.put(key(user), phone);
    }

    /**
     * The code sent for a request id (SMS can't be sent from here, so tests and the start
     * command read it), or null when there is none.
     */
    public String codeOf(String reqid) {
        PendingCode p = pendingCodes.get(reqid);
        return p == null ? null : p.code;
    }

    /** Sends a multi-factor code to the user; returns its request id. */
    public String sendMfaCode(String user) {
        return newCode(key(user), "mfa", null, MFA_CODE_DIGITS);
    }

    /** Records that the user applied to cancel the account. */
    public void applyForCancellation(String user, String reason) {
        cancelApplications.put(key(user), Garderex.QueryCancelUserResponse.newBuilder().setResult(ok()).setIsApplying(true)
                .setApplyReason(reason == null ? "" : reason).setApplyTimestamp(System.currentTimeMillis()).build());
    }

    /** Drops the user's application to cancel the account. */
    public void withdrawCancellation(String user) {
        cancelApplications.remove(key(user));
    }

    /** Adds a top message (the message stanza's XML) to a session; returns its sequence number. */
    public long addTopMessage(String sessionId, String stanzaXml) {
        synchronized (topMessages) {
            List<Garderex.TopMessage> list = topMessages.computeIfAbsent(sessionId, k -> new ArrayList<>());
            long seq = list.isEmpty() ? 1 : list.get(list.size() - 1).getSeqNo() + 1;
            list.add(Garderex.TopMessage.newBuilder().setSeqNo(seq).setContent(stanzaXml).build());
            return seq;
        }
    }

    /** Whether the user turned push on, and the user's notification setting for a chat. */
    public boolean isPushOn(String user) {
        return pushUsers.contains(key(user));
    }

    public String pushStatusOf(String user, String chatJid) {
        synchronized (pushStatus) {
            return pushStatus.getOrDefault(key(user), Map.of()).get(chatJid);
        }
    }

    private byte[] complainHistory(String user, Garderex.ComplainHistoryRequest q) {
        List<Complaint> mine = new ArrayList<>();
        synchronized (complaints) {
            for (Complaint c : complaints.values()) {
                if (c.user.equals(user) && c.thread().equals(q.getId())) mine.add(c);
            }
        }
        mine.sort((a, b) -> Long.compare(b.submitTime, a.submitTime));
        int page = Math.max(q.getPage(), 1);
        Garderex.ComplainHistoryResponse.Builder b = Garderex.ComplainHistoryResponse.newBuilder().setResult(ok())
                .setTotalCount(mine.size()).setId(q.getId()).setDownloadPrefix(COMPLAINT_IMAGE_PREFIX);
        for (int i = (page - 1) * COMPLAINT_PAGE_SIZE; i < Math.min(mine.size(), page * COMPLAINT_PAGE_SIZE); i++) {
            b.addInfo(info(mine.get(i)));
        }
        return b.build().toByteArray();
    }

    /** The complaints of a thread (or the one complaint) that the id names, the user's own only. */
    private List<Complaint> complaintsOf(String user, String id) {
        List<Complaint> list = new ArrayList<>();
        synchronized (complaints) {
            Complaint one = complaints.get(id);
            if (one != null) {
                if (one.user.equals(user)) list.add(one);
                return list;
            }
            for (Complaint c : complaints.values()) {
                if (c.user.equals(user) && c.thread().equals(id)) list.add(c);
            }
        }
        return list;
    }

    private byte[] complaintDetails(String user, Garderex.ComplaintDetailsRequest q) {
        List<Complaint> list = complaintsOf(user, q.getId());
        Garderex.ComplaintDetailsResponse.Builder b = Garderex.ComplaintDetailsResponse.newBuilder();
        if (list.isEmpty()) return b.setResult(result(1, "No such complaint.")).build().toByteArray();
        b.setResult(ok()).setDownloadPrefix(COMPLAINT_IMAGE_PREFIX);
        Garderex.ComplainStatus status = null;
        synchronized (complaints) {
            for (Complaint c : list) {
                b.addInfo(info(c));
                for (Garderex.ComplainHandledContent reply : c.replies) b.addHandledContent(reply.getHandledContent());
                if (c.status != null) status = c.status;
            }
        }
        if (status != null) b.setStatus(status);
        return b.build().toByteArray();
    }

    private byte[] queryNewComplaint(String user, Garderex.QueryNewComplaintRequest q) {
        Garderex.QueryNewComplaintResponse.Builder b = Garderex.QueryNewComplaintResponse.newBuilder();
        Complaint c;
        synchronized (complaints) {
            c = complaints.get(q.getId());
            if (c == null || !c.user.equals(user)) return b.setResult(result(1, "No such complaint.")).build().toByteArray();
            b.setResult(ok()).addInfo(info(c)).addAllNewHandledContent(c.replies).setDownloadPrefix(COMPLAINT_IMAGE_PREFIX);
            if (c.status != null) b.setStatus(c.status);
        }
        return b.build().toByteArray();
    }

    private byte[] cancelComplaint(String user, Garderex.CancelComplaintRequest q) {
        List<Complaint> list = new ArrayList<>();
        for (String id : q.getIdList()) list.addAll(complaintsOf(user, id));
        Garderex.CancelComplaintResponse.Builder b = Garderex.CancelComplaintResponse.newBuilder();
        if (list.isEmpty()) return b.setResult(result(1, "No such complaint.")).build().toByteArray();
        List<String> ids = new ArrayList<>();
        for (Complaint c : list) ids.add(c.id);
        return b.setResult(ok()).setReqid(newCode(user, "cancelcomplaint", ids)).build().toByteArray();
    }

    @SuppressWarnings("unchecked")
    private byte[] cancelComplaintSubmit(String user, Garderex.CancelComplaintSubmitRequest q) {
        Garderex.CancelComplaintSubmitResponse.Builder b = Garderex.CancelComplaintSubmitResponse.newBuilder();
        PendingCode p = takeCode(user, q.getReqid(), q.getCode(), "cancelcomplaint");
        if (p == null) return b.setResult(result(1, "The code is wrong or has expired.")).build().toByteArray();
        synchronized (complaints) {
            List<Complaint> list = new ArrayList<>();
            for (String id : (List<String>) p.payload) {
                Complaint c = complaints.get(id);
                if (c != null) list.add(c);
            }
            for (Complaint c : list) {
                if (c.status == Garderex.ComplainStatus.handled) {
                    return b.setResult(result(COMPLAINT_ALREADY_HANDLED, "The complaint has been handled.")).build().toByteArray();
                }
            }
            boolean allCanceled = !list.isEmpty();
            for (Complaint c : list) {
                if (c.status != Garderex.ComplainStatus.canceled) allCanceled = false;
                c.status = Garderex.ComplainStatus.canceled;
            }
            if (allCanceled) {
                return b.setResult(result(COMPLAINT_ALREADY_CANCELED, "The complaint was recalled already.")).build().toByteArray();
            }
        }
        return b.setResult(ok()).build().toByteArray();
    }

    private byte[] checkPasscode(String user, Garderex.CheckPasscodeRequest q) {
        Garderex.CheckPasscodeResponse.Builder b = Garderex.CheckPasscodeResponse.newBuilder();
        long left = punishmentLeft(user);
        if (left > 0) {
            return b.setResult(result(3, "Too many wrong passcodes. Try again in " + minutes(left) + " minutes.")).build().toByteArray();
        }
        String stored = passcodes.get(user);
        if (stored == null) return b.setResult(result(1, "No passcode is set.")).build().toByteArray();
        if (stored.equals(q.getCodeHash().toLowerCase(Locale.ROOT))) {
            passcodeFailures.remove(user);
            return b.setResult(ok()).build().toByteArray();
        }
        int failures = passcodeFailures.merge(user, 1, Integer::sum);
        if (failures >= PASSCODE_MAX_FAILURES) {
            passcodeFailures.remove(user);
            punishedUntil.put(user, System.currentTimeMillis() + PASSCODE_PUNISHMENT_MS);
            return b.setResult(result(3, "Too many wrong passcodes. Try again in " + minutes(PASSCODE_PUNISHMENT_MS) + " minutes.")).build().toByteArray();
        }
        return b.setResult(result(2, "Wrong passcode. " + (PASSCODE_MAX_FAILURES - failures) + " tries left.")).build().toByteArray();
    }

    /**
     * Resetting the key without it: a request with an operation sends one code to the security
     * phone and one to the registered phone; submitting both with the request id passes.
     */
    private byte[] securityOperation(String user, Garderex.SecurityOperationRequest q) throws IqHandler.IqError {
        Garderex.SecurityOperationResponse.Builder b = Garderex.SecurityOperationResponse.newBuilder();
        if (!q.getOperation().isEmpty()) {
            if (!securityPhones.containsKey(user)) throw refusal("No security phone is bound.");
            String registered = registeredPhones == null ? null : registeredPhones.apply(user);
            if (registered == null) throw refusal("No phone is registered for the account.");
            String regCode = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            String reqid = newCode(user, "securityoperation", regCode);
            if (sms != null) {
                sms.deliver(securityPhones.get(user), pendingCodes.get(reqid).code);
                sms.deliver(registered, regCode);
            }
            return b.setResult(ok()).setReqid(reqid).build().toByteArray();
        }
        PendingCode p = takeCode(user, q.getReqid(), q.getSecCode(), "securityoperation");
        if (p == null || !q.getRegCode().equals(p.payload)) {
            return b.setResult(result(1, "The code is wrong or has expired.")).build().toByteArray();
        }
        return b.setResult(ok()).build().toByteArray();
    }

    private byte[] securityPhone(String user, Garderex.SecurityPhoneRequest q) throws IqHandler.IqError {
        boolean bind = q.hasPhone() && !q.getPhone().isEmpty();
        String purpose = bind ? "bindphone" : "unbindphone";
        Garderex.SecurityPhoneResponse.Builder b = Garderex.SecurityPhoneResponse.newBuilder();
        if (q.getRequestCode()) {
            if (!bind && !securityPhones.containsKey(user)) throw refusal("No security phone is bound.");
            String reqid = newCode(user, purpose, bind ? q.getPhone() : null);
            b.setResult(ok()).setReqid(reqid);
            String phone = bind ? q.getPhone() : securityPhones.get(user);
            if (phone != null) b.setPhone(phone);
            if (phone != null && sms != null) sms.deliver(phone, pendingCodes.get(reqid).code);
            return b.build().toByteArray();
        }
        PendingCode p = takeCode(user, q.getReqid(), q.getSmsCode(), purpose);
        if (p == null) throw refusal("The code is wrong or has expired.");
        if (bind) {
            if (!q.getPhone().equals(p.payload)) throw refusal("The code was sent to another phone.");
            securityPhones.put(user, q.getPhone());
        } else {
            securityPhones.remove(user);
        }
        long version;
        synchronized (pushStatus) {
            version = privateInfoVersions.merge(user, 1L, Long::sum);
        }
        return b.setResult(ok()).setVersioncode(version).build().toByteArray();
    }

    private byte[] topMessageQuery(String user, Garderex.TopMessageQueryRequest q) {
        Garderex.TopMessageQueryResponse.Builder b = Garderex.TopMessageQueryResponse.newBuilder().setResult(ok());
        synchronized (topMessages) {
            Set<String> confirmed = confirmedTopMessages.getOrDefault(user, Set.of());
            List<Garderex.TopMessage> open = new ArrayList<>();
            for (Garderex.TopMessage m : topMessages.getOrDefault(q.getSessionId(), List.of())) {
                if (!confirmed.contains(q.getSessionId() + "#" + m.getSeqNo())) open.add(m);
            }
            int count = (int) Math.min(Integer.MAX_VALUE, Math.abs(q.getCount()));
            if (q.getCount() < 0) { // the last ones up to the sequence number
                List<Garderex.TopMessage> upTo = new ArrayList<>();
                for (Garderex.TopMessage m : open) if (q.getSeqNo() <= 0 || m.getSeqNo() <= q.getSeqNo()) upTo.add(m);
                b.addAllMsgs(upTo.subList(Math.max(0, upTo.size() - count), upTo.size()));
            } else { // the first ones from the sequence number on
                for (Garderex.TopMessage m : open) {
                    if (m.getSeqNo() >= q.getSeqNo() && b.getMsgsCount() < count) b.addMsgs(m);
                }
            }
        }
        return b.build().toByteArray();
    }

    private Garderex.ComplainInfo info(Complaint c) {
        Garderex.ComplainInfo.Builder b = Garderex.ComplainInfo.newBuilder().setId(c.id).setComplainType(c.type)
                .setSubmittime(c.submitTime).setContent(c.content).setPhone(c.phone == null ? "" : c.phone)
                .setReaded(c.read).addAllImageFile(c.images);
        if (!c.images.isEmpty()) b.setFirstImageFile(c.images.get(0));
        if (c.status != null) b.setStatus(c.status);
        if (!c.replies.isEmpty()) b.setHandledContent(c.replies.get(c.replies.size() - 1).getHandledContent());
        return b.build();
    }

    /** The key complaint contents are encrypted with (AES, Base64), made once. */
    private synchronized String complaintKey() {
        if (complaintKey == null) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            complaintKey = Base64.getEncoder().encodeToString(key);
        }
        return complaintKey;
    }

    private String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(complaintKey()), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newCode(String user, String purpose, Object payload) {
        return newCode(user, purpose, payload, 6);
    }

    /** A code of the digits given (multi-factor codes have MFA_CODE_DIGITS). */
    private String newCode(String user, String purpose, Object payload, int digits) {
        String reqid = token();
        int bound = (int) Math.pow(10, digits);
        String code = String.format(Locale.ROOT, "%0" + digits + "d", random.nextInt(bound));
        pendingCodes.put(reqid, new PendingCode(user, code, purpose, payload, System.currentTimeMillis() + CODE_VALIDITY_MS));
        return reqid;
    }

    /** The pending code of the request, used up, when the user, code and purpose match. */
    private PendingCode takeCode(String user, String reqid, String code, String purpose) {
        PendingCode p = pendingCodes.get(reqid);
        if (p == null || !p.user.equals(user) || !p.purpose.equals(purpose) || !p.code.equals(code)
                || p.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        pendingCodes.remove(reqid);
        return p;
    }

    private long punishmentLeft(String user) {
        Long until = punishedUntil.get(user);
        return until == null ? 0 : Math.max(0, until - System.currentTimeMillis());
    }

    private static long minutes(long ms) {
        return Math.max(1, (ms + 59_999) / 60_000);
    }

    private String token() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A refusal the app shows: the error's text is JSON with a description. */
    private static IqHandler.IqError refusal(String description) {
        return new IqHandler.IqError("internal-server-error", "{\"description\":\"" + description.replace("\"", "'") + "\"}");
    }

    private static Garderex.OpBaseResult result(int code, String description) {
        return Garderex.OpBaseResult.newBuilder().setReturnCode(code).setDescription(description).build();
    }

    private static String bare(String jid) {
        if (jid == null) return "";
        int slash = jid.indexOf('/');
        return (slash >= 0 ? jid.substring(0, slash) : jid).toLowerCase(Locale.ROOT);
    }

    /** The user's name as the app uses it: the local part of the JID, lower case. */
    private static String key(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at >= 0 ? b.substring(0, at) : b;
    }

    private static final Pattern XML_FIELD = Pattern.compile("<(\\w+)(?:\\s[^>]*)?>([^<]*)</\\1>");

    /** The text of the first child element of the name in the XML, entities decoded. */
    static String xmlField(String xml, String name) {
        if (xml == null) return null;
        Matcher m = XML_FIELD.matcher(xml);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&");
            }
        }
        return null;
    }

    /** Answers a request of the given account (its bare JID). */
    private interface Handler {
        byte[] answer(String user, byte[] request) throws Exception;
    }

    private void handle(ImServer server, String name, Handler handler) {
        server.registerIqHandler(NAMESPACE_PREFIX + name, request -> {
            byte[] answer = handler.answer(request.fromBare, Base64.getMimeDecoder().decode(request.text.trim()));
            return Base64.getEncoder().encodeToString(answer);
        });
    }

    /** Where codes for a phone go. */
    SmsGateway sms;
    /** The phone each account registered with (by its name), as the server keeps it. */
    java.util.function.Function<String, String> registeredPhones;
}

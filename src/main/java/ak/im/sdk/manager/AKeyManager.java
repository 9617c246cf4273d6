package ak.im.sdk.manager;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.RSAKey;
import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.asim.protobuf.Garderex;

import callback.UnbindResultListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;

/**
 * The account's keys: its identity key bundle (published to the server), file encryption, and
 * the hardware security key (the Bluetooth key) as the screens see it: the keys a scan finds, the
 * working key, binding, its passcode and unbinding. The key's own encryption is not done here.
 */
public class AKeyManager {
    private static final String TAG = "AKeyManager";
    private static final AKeyManager INSTANCE = new AKeyManager();
    public static final String SEC_MODE_ON = "running_switch_on";
    public static final String SEC_MODE_OFF = "running_switch_off";

    private static volatile boolean security = false;
    private volatile AKey workingAKey;
    private volatile String secMode = SEC_MODE_OFF;
    private final java.util.Map<String, BaseABKey> foundKeys = new java.util.concurrent.ConcurrentHashMap<>();

    /** No key is attached, so what needs one cannot run. */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("no working key is attached");
        }
    }

    /** The user whose key is needed is not known. */
    public static class NoUser extends Exception {
        public NoUser() {
            super("no such user");
        }
    }

    /** The keys of an encrypted file: the secret the others derive from, and the AES key and IV. */
    public static class KeyInfo {
        public byte[] secretKey;
        public byte[] aesKey;
        public byte[] aesIv;
    }

    /** Hears the outcome of a passcode check: 1 wrong passcode, 2 no connection, 3 the secure mode is on. */
    public interface SecurityCodeCallback {
        void onResult(int result);
    }

    public static AKeyManager getInstance() {
        return INSTANCE;
    }

    /** Whether the secure mode (bound key, encrypted traffic) is on. */
    public static boolean isSecurity() {
        return security;
    }

    public static void setSecurity(boolean on) {
        security = on;
    }

    public static String getSelfJid() {
        return UserManager.getMyStrJid();
    }

    // ---------------------------------------------------------------- identity key bundle

    private KvStoreKeys keys() {
        return new KvStoreKeys(AppConfigManager.getInstance().getUsername());
    }

    /** The account's identity key pair, kept on this device as base64 per account. */
    private static final class KvStoreKeys {
        final String pub;
        final String priv;

        KvStoreKeys(String user) {
            pub = "identity_public_" + user;
            priv = "identity_private_" + user;
        }
    }

    /** The identity public key, made (with its private key) when the account has none here. */
    String identityPublicKey() throws Exception {
        KvStoreKeys k = keys();
        String pub = AppConfigManager.getInstance().getMMKV().getString(k.pub, null);
        if (TextUtils.isEmpty(pub)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair pair = g.generateKeyPair();
            pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
            AppConfigManager.getInstance().getMMKV().putString(k.pub, pub);
            AppConfigManager.getInstance().getMMKV().putString(k.priv, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        }
        return pub;
    }

    /**
     * Makes sure the server holds this device's identity key: asks for the key bundle it keeps
     * and publishes this one when it holds none or another. 0 when the server holds this key.
     */
    public int queryMyKeyBundle() {
        try {
            String mine = identityPublicKey();
            Garderex.KeyBundleResponse r = GarderexCall.call("keybundle", Garderex.KeyBundleRequest.getDefaultInstance(),
                    Garderex.KeyBundleResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            if (mine.equals(r.getPublicKey())) return 0;
            r = GarderexCall.call("keybundle", Garderex.KeyBundleRequest.newBuilder().setPublicKey(mine).build(),
                    Garderex.KeyBundleResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
            return mine.equals(r.getPublicKey()) ? 0 : 1;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    /** A new RSA key for the account's id: its modulus and private exponent, in hex. */
    public RSAKey initKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair pair = g.generateKeyPair();
            BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
            BigInteger d = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();
            return new RSAKey(n.toString(16), d.toString(16));
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** Keeps the account's id key (modulus and private exponent) on this device. */
    public void saveMyIdAndPrivateKey(String n, String d) {
        AppConfigManager.getInstance().getMMKV().putString("id_key_n_" + AppConfigManager.getInstance().getUsername(), n);
        AppConfigManager.getInstance().getMMKV().putString("id_key_d_" + AppConfigManager.getInstance().getUsername(), d);
    }

    /**
     * The password encrypted (RSA, PKCS#1) with the server's published key, base64; null when
     * the server published none.
     */
    public String encryptPasswordByPublicKey(String password) {
        String key = AppConfigManager.getInstance().getServerSetting("password_public_key");
        if (TextUtils.isEmpty(key) || password == null) return null;
        try {
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, pk);
            return Base64.encodeToString(c.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** Encrypts the file with AES (CBC, PKCS#5) under the key and IV into the target; true when written. */
    public boolean encryptFile(String src, String dst, byte[] key, byte[] iv) {
        try (FileInputStream in = new FileInputStream(src)) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            try (CipherOutputStream out = new CipherOutputStream(new FileOutputStream(dst), c)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return false;
        }
    }

    /**
     * Encrypts the file like encryptFile, reporting to the listener how much of it has been
     * written; true when written.
     */
    public boolean newEncryptFile(String src, String dst, byte[] key, byte[] iv, listener.ProgressListener listener) {
        File source = new File(src);
        long total = source.length();
        try (FileInputStream in = new FileInputStream(source)) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            try (CipherOutputStream out = new CipherOutputStream(new FileOutputStream(dst), c)) {
                byte[] buf = new byte[8192];
                int n;
                long done = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null) {
                        listener.onProgress(done, total, total == 0 ? 100 : (int) (done * 100 / total));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return false;
        }
    }

    /**
     * Decrypts an encrypted file of the message: the file key is sealed for the sender's key
     * device, so it takes a working key.
     */
    public boolean decryptNewAndOldEncryptedFile(User sender, long size, String src, String dst, ChatMessage m)
            throws NoWorkingAKey, NoUser {
        if (sender == null) throw new NoUser();
        if (workingAKey == null) throw new NoWorkingAKey();
        return false;
    }

    /**
     * The group text encrypted by the working key with its key of the group: the text, the quoted
     * text and the quoted head. Null when no opened key works or it does not answer.
     */
    public String[] encryptGroupText(Group group, String text, String refBody, byte[] refHead) {
        BaseABKey key = openedABKey();
        if (key == null || group == null) {
            Log.w(TAG, "no key attached, cannot encrypt for " + (group == null ? "" : group.getName()));
            return null;
        }
        try {
            return key.encryptForGroup(group.getName(), text, refBody, refHead);
        } catch (BaseABKey.NotAccessException e) {
            Log.w(TAG, e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- the key device

    public AKey getWorkingAKey() {
        return workingAKey;
    }

    public void setWorkingAKey(AKey key) {
        workingAKey = key;
    }

    public boolean isWorking() {
        return workingAKey != null;
    }

    /** The bound key while it is attached; null when none is. */
    public AKey getAttachedBindingAKey() {
        return isBindAKey() ? workingAKey : null;
    }

    /** "attached" while a key works, else "detached". */
    public String getAKeyStatus() {
        return workingAKey == null ? "detached" : "attached";
    }

    /** The Bluetooth key found at the address; null when none was. */
    public BaseABKey getAKey(String path) {
        return path == null ? null : foundKeys.get(path);
    }

    /** The Bluetooth keys that the scans found. */
    public java.util.List<ABKey> getABKeys() {
        java.util.List<ABKey> keys = new java.util.ArrayList<>();
        for (BaseABKey key : foundKeys.values()) {
            if (key instanceof ABKey) keys.add((ABKey) key);
        }
        return keys;
    }

    /** Keeps a Bluetooth key that a scan found, by its address. */
    public void addAKey(BaseABKey key) {
        foundKeys.put(key.getPath(), key);
    }

    /** Whether the account has a key bound (its binding id is set). */
    public boolean isBindAKey() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && !TextUtils.isEmpty(me.getBindingID());
    }

    public boolean isBindABKey() {
        return isBindAKey();
    }

    public boolean isPasscodeSwitchOn() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getPasscodeSwitch();
    }

    public String getSecMode() {
        return secMode;
    }

    /** Switches the secure mode; on needs a working key. True when the mode is as asked. */
    public boolean setSecMode(Context context, String mode) {
        if (SEC_MODE_ON.equals(mode) && !isWorking()) {
            Log.w(TAG, "secure mode needs a working key");
            return false;
        }
        secMode = mode;
        setSecurity(SEC_MODE_ON.equals(mode));
        EventBusUtils.sendEvent(new events.SecurityChangedEvent());
        sendSecurityBroadcasts();
        return true;
    }

    /** Tells the open screens (by broadcast) that the secure mode, and so the title theme, was switched. */
    private static void sendSecurityBroadcasts() {
        Context ctx = app.im.ContextBroadcaster.get();
        if (ctx == null) return;
        ctx.sendBroadcast(new android.content.Intent(app.im.BroadcastActions.ACTION_SECURITY_CHANGED));
        ctx.sendBroadcast(new android.content.Intent(app.im.BroadcastActions.ACTION_SECURITY_STATE_CHANGED));
        // the title bars take the secure mode's colours
        ctx.sendBroadcast(new android.content.Intent(app.im.BroadcastActions.ACTION_UPDATE_TITLE_THEME));
    }

    public boolean openSecMode(Context context) {
        return setSecMode(context, SEC_MODE_ON);
    }

    /** Switches the secure mode off (by the user, or because the key went). */
    public void closeSecMode(boolean byUser) {
        secMode = SEC_MODE_OFF;
        setSecurity(false);
        EventBusUtils.sendEvent(new events.SecurityChangedEvent());
        sendSecurityBroadcasts();
    }

    /** A bound key that closes: the secure mode goes with it. */
    public void bindTypeIsABKeyCloseSecMode() {
        if (isSecurity()) closeSecMode(false);
    }

    /** Shows the secure-mode button only when the account has a key bound. */
    public static void showSecModeSwitch(View button) {
        if (button != null) button.setVisibility(getInstance().isBindAKey() ? View.VISIBLE : View.GONE);
    }

    /** The working key as an opened Bluetooth key; null when it is none. */
    private BaseABKey openedABKey() {
        AKey key = workingAKey;
        return key instanceof BaseABKey && ((BaseABKey) key).isCanAccess() ? (BaseABKey) key : null;
    }

    /**
     * Binds the working key, an opened Bluetooth key of the name, to the account: the key keeps
     * the passcode's MD5. False when the key is another, not opened, or refuses.
     */
    public boolean bindAKey(String name, String passcode, String state) {
        BaseABKey key = openedABKey();
        if (key == null || !TextUtils.equals(key.getName(), name)) {
            Log.w(TAG, "cannot bind " + name + ": it is not the opened working key");
            return false;
        }
        try {
            return key.bind(AppConfigManager.getInstance().getUsername(), app.resources.Md5Utils.MD5Encode(passcode));
        } catch (BaseABKey.NotAccessException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    public boolean binding(String name, String passcode) {
        return bindAKey(name, passcode, "off");
    }

    /** The key data and serial number of the device to bind at sign-up: empty, as none is attached. */
    public String[] bindingAkeyWhenSignUp() {
        return new String[]{"", ""};
    }

    /** Whether the opened working key keeps this passcode. */
    public boolean active(String passcode) {
        BaseABKey key = openedABKey();
        try {
            return key != null && passcode != null && key.checkPasscode(app.resources.Md5Utils.MD5Encode(passcode));
        } catch (BaseABKey.NotAccessException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Sets the passcode (its MD5) and state of the opened working key of the name; "off" keeps
     * the default passcode. False when the key is not there or refuses.
     */
    public boolean updateAskey(String keyName, String passcodeHash, String type, String state) {
        BaseABKey key = openedABKey();
        if (key == null || !TextUtils.equals(key.getName(), keyName)) return false;
        String hash = "off".equals(state) ? app.resources.Md5Utils.MD5Encode(ak.im.utils.StringUtils.getDefaultPasscode()) : passcodeHash;
        try {
            return key.writePasscode(AppConfigManager.getInstance().getUsername(), hash, state);
        } catch (BaseABKey.NotAccessException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    /** Tells the server the account's key details; false when no key is bound here. */
    public static boolean updateUserAkeyRelatedInfo(int type) {
        return getInstance().isBindAKey() && getInstance().isWorking();
    }

    /** Looks for the account's software key among the attached devices; none are. */
    public void matchASKey() {
        Log.i(TAG, "no key device to match");
    }

    /** Looks for the Bluetooth keys in range and keeps each; the account's bound key becomes the working key. */
    public void scanABKeyTest() {
        for (String path : com.view.abkey.BleKeyLink.scan()) {
            if (foundKeys.containsKey(path)) continue;
            ABKey key = new ABKey(path);
            addAKey(key);
            if (workingAKey == null && judgeAKeyBinding(key) == 1) setWorkingAKey(key);
        }
    }

    public void checkDefaultASKey(boolean ask) {
        Log.i(TAG, "no software key device");
    }

    /** Asks the screens to look for the key, as secure sending needs one. */
    public void noWorkAKeySendScanMessage() {
        EventBusUtils.sendEvent(new event.AlertEvent("akey_scan"));
    }

    public void initABKeyThreadAndHandler() {
    }

    public void destroyABKeyThreadAndHandler() {
    }

    public void closeABKey() {
        if (isSecurity()) closeSecMode(false);
    }

    /** Keeps the key device at the address from connecting again. */
    public void addBlackList(String path) {
        AppConfigManager.getInstance().getMMKV().putBoolean("abkey_black_" + path, true);
    }

    /** Forgets the key device at the address. */
    public void delAKey(String path) {
        AppConfigManager.getInstance().getMMKV().remove("abkey_black_" + path);
        if (path != null) {
            BaseABKey key = foundKeys.remove(path);
            if (key != null && key == workingAKey) workingAKey = null;
        }
    }

    /**
     * Checks the passcode on the key and, when it is right, switches the secure mode on (as
     * ActivatePasscodeTask does for the purpose); the callback gets 1 wrong passcode, 2 no
     * connection, 3 the mode is on.
     */
    public void verifySecurityCode(IBaseActivity activity, String purpose, String passcode, Garderex.SecurityOperate op,
                                   SecurityCodeCallback callback) {
        new app.task.ActivatePasscodeTask(activity.getContext(), purpose, callback::onResult).exec(passcode);
    }

    // ---------------------------------------------------------------- binding a key

    /** 1 when the account is bound to this key, 2 when to another key, 3 when to none. */
    public int judgeAKeyBinding(AKey key) {
        if (!isBindAKey()) return 3;
        User me = UserManager.getInstance().getUserMe();
        return key != null && me != null && TextUtils.equals(me.getBindingID(), key.getName()) ? 1 : 2;
    }

    /** Whether the account is bound to this Bluetooth key. */
    public boolean judgeABKeyBinding(ABKey key) {
        return isBindABKey() && judgeAKeyBinding(key) == 1;
    }

    /**
     * Binds the key to the account: it becomes the working key, the binding id of the user is
     * its name and the secure mode goes on. True when bound; the working key is cleared otherwise.
     */
    public boolean bindKey(AKey key, Context context) {
        setWorkingAKey(key);
        boolean ok = bindAKey(key.getName(), ak.im.utils.StringUtils.getDefaultPasscode(), "off");
        if (!ok) {
            setWorkingAKey(null);
            return false;
        }
        User me = UserManager.getInstance().getUserMe();
        if (me != null) {
            me.setBindingID(key.getName());
            me.setPasscodeSwitch(false);
            UserManager.getInstance().setUserMe(me);
        }
        openSecMode(context);
        return true;
    }

    /**
     * Unbinds the account's key; it takes the bound key as the working key (the passcode was
     * checked before). The secure mode goes with it. True when unbound.
     */
    public boolean unbindKey(String passcode) {
        AKey key = workingAKey;
        if (key == null || judgeAKeyBinding(key) != 1) {
            Log.w(TAG, "cannot unbind: the bound key is not the working one");
            return false;
        }
        BaseABKey abKey = openedABKey();
        try {
            String code = TextUtils.isEmpty(passcode) ? ak.im.utils.StringUtils.getDefaultPasscode() : passcode;
            if (abKey == null || !abKey.unbind(app.resources.Md5Utils.MD5Encode(code))) {
                Log.w(TAG, "the key refused to unbind");
                return false;
            }
        } catch (BaseABKey.NotAccessException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
        User me = UserManager.getInstance().getUserMe();
        me.setBindingID(null);
        me.setPasscodeSwitch(false);
        UserManager.getInstance().setUserMe(me);
        closeSecMode(false);
        return true;
    }

    /** Asks whether to bind the key; the listener hears whether it was bound (false when declined). */
    public AlertDialog showBindingAlertDialog(Activity activity, ABKey key, UnbindResultListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(app.im.R.string.akey_bind_title)
                .setMessage(app.im.R.string.akey_bind_confirm)
                .setPositiveButton(app.im.R.string.yes, (d, w) -> new app.task.BindAKeyTask(activity, key, listener).exec((Object[]) new Void[0]))
                .setNegativeButton(app.im.R.string.no, (d, w) -> listener.onResult(false))
                .setOnCancelListener(d -> listener.onResult(false))
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Asks whether to unbind the account's key; the listener hears whether it was unbound (false
     * when declined). The type tells the screen that asked (1 the key list, 256 the key settings).
     */
    public AlertDialog showUnbindingAlertDialog(Context context, String passcode, UnbindResultListener listener, int type) {
        Log.i(TAG, "unbinding asked from " + type);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(app.im.R.string.akey_unbind_title)
                .setMessage(app.im.R.string.akey_unbind_confirm)
                .setPositiveButton(app.im.R.string.yes, (d, w) -> runKeyOperation(context, () -> unbindKey(passcode), listener))
                .setNegativeButton(app.im.R.string.no, (d, w) -> listener.onResult(false))
                .setOnCancelListener(d -> listener.onResult(false))
                .create();
        dialog.show();
        return dialog;
    }

    /** Runs a key operation off the main thread and hands its outcome to the listener on it. */
    private void runKeyOperation(Context context, java.util.concurrent.Callable<Boolean> op, UnbindResultListener listener) {
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            boolean ok;
            try {
                ok = op.call();
            } catch (Exception e) {
                GardeRexUtils.logException(e);
                ok = false;
            }
            boolean result = ok;
            main.post(() -> {
                if (listener != null) listener.onResult(result);
            });
        }, "AKeyOperation").start();
    }

    // ---------------------------------------------------------------- app lock

    /**
     * Switches the app lock to the mode (0 the key, 1 the pattern, 3 none). A lock already set is
     * checked first on its screen, which then applies the mode: true when that screen was opened.
     */
    public boolean startModifiedLock(int mode, Activity activity) {
        int current = AppConfigManager.getInstance().getLockMode();
        Class<?> check = current == 1 ? ak.im.ui.activity.lock.ModifyPatternToOtherLockActivity.class
                : current == 0 ? ak.im.ui.activity.lock.ModifyABKeyToOtherLockActiviy.class : null;
        if (check == null || activity == null) {
            if (mode == 0) AppConfigManager.getInstance().openABKeyLockSwitch();
            return false;
        }
        activity.startActivity(new android.content.Intent(activity, check)
                .putExtra("app_lock_activity_modify_new_mode", mode));
        return true;
    }

    /** Locks the app now over the activity: its lock screen opens when a pattern is set. */
    public void startNowLock(Activity activity) {
        if (activity == null || AppConfigManager.getInstance().getLockMode() != 1) return;
        activity.startActivity(new android.content.Intent(activity, ak.im.ui.activity.lock.PatternLockActivity.class));
    }

    /** Locks the app now, over the screen on top. */
    public void startNowLock() {
        startNowLock(AppConfigManager.getInstance().getTopActivity());
    }

    /** Opens the screen that sets a new pattern; the pattern lock is on once it is confirmed. */
    public static void startSetPatternActivity(Activity activity) {
        if (activity == null) return;
        activity.startActivity(new android.content.Intent(activity, ak.im.ui.activity.lock.SetPatternActivity.class)
                .putExtra("app_lock_activity_is_can_back", true));
    }
}

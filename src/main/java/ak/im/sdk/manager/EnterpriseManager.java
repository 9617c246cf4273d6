/*
 * Keeps the enterprise in use, a server and box found by discovery, and the departments in a map
 * by id that mirrors the im_organization table. chooseEnterprise replaces the enterprise and
 * empties the department map, so the map stays empty until initOrganizations or
 * inflateOrganizationData fills it again. initOrganizations shows the stored rows first and then
 * replaces them in the background with the server's list. Walks up the tree follow mParentId
 * links, capped at 64 steps so a loop in the parent ids can't spin forever. discoverBox is a plain
 * HTTP GET, separate from the GarderexCall requests.
 */
package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.BoxBean;
import ak.im.module.EnterpriseInfo;
import ak.im.module.OrganizationBean;
import ak.im.module.Server;
import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Garderex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * The enterprise (server) the app works with, and its organisation: the departments, kept in the
 * account's database and loaded from the server.
 */
public class EnterpriseManager {
    private static final EnterpriseManager INSTANCE = new EnterpriseManager();
    private static final String TABLE = "im_organization";

    /**
     * getCurrentEnterpriseInfo treats a null enterpriseID here as no choice made yet.
     */
    private volatile EnterpriseInfo currentEnterpriseInfo = new EnterpriseInfo();
    /** A server found by a search, before the user chooses it. */
    public volatile Server mTmpServer;
    private volatile BoxBean currentBoxBean;
    /**
     * Concurrent because initOrganizations refills it from a background subscription while screens
     * read it.
     */
    private final Map<String, OrganizationBean> organizations = new ConcurrentHashMap<>();

    public static EnterpriseManager getInstance() {
        return INSTANCE;
    }

    /** The address of the enterprise's discovery service kept on this device. */
    public static String getLocalEnterpriseIPAddress() {
        // An empty string when no address was ever kept.
        return AppConfigManager.getInstance().getMMKV().getString("enterprise_ip", "");
    }

    /** The chosen enterprise; before a choice in this run, the one the settings keep (the server in use, the discovery address). */
    public EnterpriseInfo getCurrentEnterpriseInfo() {
        // The fallback is built anew on each call and never stored, so a later chooseEnterprise is
        // not hidden by it; both id and name take the server id.
        if (currentEnterpriseInfo.enterpriseID == null) {
            EnterpriseInfo kept = new EnterpriseInfo();
            kept.enterpriseID = kept.enterpriseName = AppConfigManager.getInstance().getServerId();
            kept.discoverServerIP = getLocalEnterpriseIPAddress();
            return kept;
        }
        return currentEnterpriseInfo;
    }

    public Server getTmpServer() {
        return mTmpServer;
    }

    public void setTmpServer(Server server) {
        mTmpServer = server;
    }

    public BoxBean getCurrentBoxBean() {
        return currentBoxBean;
    }

    public void setCurrentBoxBean(BoxBean bean) {
        currentBoxBean = bean;
    }

    /** The enterprise a server belongs to. */
    public EnterpriseInfo parseEnterpriseInfo(Server server) {
        EnterpriseInfo info = new EnterpriseInfo();
        // A null server gives an empty info with no id.
        if (server == null) return info;
        info.enterpriseID = server.getEnterpriseId();
        info.enterpriseName = server.getEnterpriseId();
        // the discovery that found it, with its port (the default one is assumed without)
        AKCDiscoverInstance found = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.Companion.getInstance().getLastServerSearchKey());
        String discovery = found == null ? null : found.beastAccessDiscovery();
        // The last search's discovery instance wins; the server's app host is used only when none
        // is found.
        info.discoverServerIP = discovery == null ? server.getAppSrvHost() : discovery;
        return info;
    }

    /** Makes the enterprise the current one and keeps its discovery address. */
    public void chooseEnterprise(EnterpriseInfo info) {
        // Passing null resets to an empty info, so getCurrentEnterpriseInfo falls back to the kept
        // settings; an empty address leaves the earlier kept one in place.
        currentEnterpriseInfo = info == null ? new EnterpriseInfo() : info;
        if (info != null && !TextUtils.isEmpty(info.discoverServerIP)) {
            AppConfigManager.getInstance().getMMKV().putString("enterprise_ip", info.discoverServerIP);
        }
        // The old enterprise's departments would otherwise stay visible under the new one.
        organizations.clear();
    }

    /**
     * Asks the discovery service at the address for the server of the search key; emits its
     * answer. The service answers over HTTP at /discover.
     */
    public Observable<BoxBean> discoverBox(String root, String key) {
        return Observable.fromCallable(() -> {
            String base = root.startsWith("http") ? root : "http://" + root;
            URL url = new URL(base + "/discover?key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Each timeout is 10 seconds, in milliseconds.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return JSON.parseObject(out.toString("UTF-8"), BoxBean.class);
            } finally {
                c.disconnect();
            }
        });
    }

    // ---------------------------------------------------------------- organisation

    private DataBaseHelper db() {
        return MessageManager.getInstance().db();
    }

    /**
     * Each row keeps the whole bean as JSON in its data column; the id and parentId columns are
     * written beside it.
     */
    private static OrganizationBean mapRow(Cursor c, int i) {
        return JSON.parseObject(c.getString(c.getColumnIndexOrThrow("data")), OrganizationBean.class);
    }

    /** Loads the stored departments, then the server's in their place (the stored ones stay when it can't answer). */
    public void initOrganizations() {
        DataBaseHelper db = db();
        if (db == null) return;
        // Cleared only after the database check, so with no database the map keeps what it had.
        organizations.clear();
        for (OrganizationBean o : db.queryForList(EnterpriseManager::mapRow, "SELECT * FROM im_organization", null)) {
            if (o != null && o.mId != null) organizations.put(o.mId, o);
        }
        UserManager.getInstance().refreshOrgList();
        // On failure the error is only logged and the stored departments stay.
        queryOrganizationFromServer().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(list -> inflateOrganizationData(list, true), GardeRexUtils::logException);
    }

    /** Keeps the departments (replacing all of them when replace). */
    public void inflateOrganizationData(List<OrganizationBean> list, boolean replace) {
        if (list == null) return;
        DataBaseHelper db = db();
        // With replace the map and table are both emptied first; without it, entries merge by id.
        if (replace) {
            organizations.clear();
            if (db != null) db.deleteAllDataInTable(TABLE);
        }
        for (OrganizationBean o : list) {
            // Entries without an id can't be keyed and are skipped.
            if (o == null || o.mId == null) continue;
            organizations.put(o.mId, o);
            if (db != null) {
                ContentValues v = new ContentValues();
                v.put("id", o.mId);
                v.put("parentId", o.mParentId);
                v.put("data", JSON.toJSONString(o));
                db.replace(TABLE, v);
            }
        }
        UserManager.getInstance().refreshOrgList();
    }

    public int getOrganizationSize() {
        return organizations.size();
    }

    public OrganizationBean getOrganizationById(String id) {
        return id == null ? null : organizations.get(id);
    }

    /** The names of the department and the departments above it, from the top. */
    public List<String> getOrganizationListById(String id) {
        List<String> names = new ArrayList<>();
        OrganizationBean o = getOrganizationById(id);
        int guard = 0;
        // For A under B, with B at the top, this yields [B's name, A's name].
        while (o != null && guard++ < 64) {
            names.add(0, o.mDepartment);
            o = getOrganizationById(o.mParentId);
        }
        return names;
    }

    /**
     * Counts direct children only; a null id gives 0.
     */
    public int getChildOrgCount(String id) {
        int n = 0;
        for (OrganizationBean o : organizations.values()) {
            if (id != null && id.equals(o.mParentId)) n++;
        }
        return n;
    }

    private ArrayList<OrganizationBean> childrenOf(String parentId) {
        ArrayList<OrganizationBean> list = new ArrayList<>();
        for (OrganizationBean o : organizations.values()) {
            // A department is top level when its parent id is empty or "0".
            boolean top = TextUtils.isEmpty(o.mParentId) || "0".equals(o.mParentId);
            if (parentId == null ? top : parentId.equals(o.mParentId)) list.add(o);
        }
        return list;
    }

    /** The stored departments under the one given (the top ones when null). */
    public Observable<ArrayList<OrganizationBean>> queryOrganizationFromLocal(String parentId) {
        return Observable.fromCallable(() -> childrenOf(parentId));
    }

    /** All departments from the server. */
    public Observable<ArrayList<OrganizationBean>> queryOrganizationFromServer() {
        return Observable.fromCallable(() -> {
            Garderex.OrganizationListResponse r = GarderexCall.call("organizations",
                    Garderex.OrganizationQueryRequest.getDefaultInstance(), Garderex.OrganizationListResponse::parseFrom);
            // A nonzero code turns into an error on the observable.
            if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
            ArrayList<OrganizationBean> list = new ArrayList<>();
            for (Garderex.OrganizationInfo info : r.getOrganizationList()) {
                OrganizationBean o = new OrganizationBean();
                o.mId = info.getId();
                o.mParentId = info.getParentId();
                o.mDepartment = info.getName();
                o.mCount = info.getCount();
                list.add(o);
            }
            // The second pass needs the complete list to find each department's children and
            // ancestors, so it is quadratic in the count.
            for (OrganizationBean o : list) {
                List<String> children = new ArrayList<>();
                StringBuilder path = new StringBuilder(o.mDepartment);
                for (OrganizationBean c : list) {
                    if (o.mId.equals(c.mParentId)) children.add(c.mId);
                }
                OrganizationBean up = o;
                // Ancestors are prepended one by one: Sales under Org under Root becomes
                // "Root/Org/Sales".
                for (int guard = 0; guard < 64 && (up = find(list, up.mParentId)) != null; guard++) {
                    path.insert(0, up.mDepartment + "/");
                }
                o.setChildIds(children);
                o.setDisplayName(o.mDepartment);
                o.setmDepartmentDisplayName(o.mDepartment);
                o.setDetailOrgName(path.toString());
            }
            return list;
        });
    }

    /**
     * Linear search; a null or unknown id gives null, which ends the walk up.
     */
    private static OrganizationBean find(List<OrganizationBean> list, String id) {
        for (OrganizationBean o : list) {
            if (o.mId.equals(id)) return o;
        }
        return null;
    }
}

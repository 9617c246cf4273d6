/*
 * Runs a local, case-insensitive substring search on every text change and hands the hits to
 * SearchResultAdapter, whose item and follow listeners call back into this class. A tap is
 * dispatched by the type of the row's tag. Contacts and groups open their chats, followed channels
 * or bots open their chats, unfollowed ones open their info pages, and the "search more" row
 * starts a server query chosen by the search type. Server and follow requests run on the io
 * scheduler and report on the main thread. A successful follow stores the channel or bot in its
 * manager's map and reruns the local search with the current text.
 */
package ak.im.ui.activity;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.BotSearchResultModel;
import ak.im.module.ChannelSearchResultModel;
import ak.im.module.GSearchResultModel;
import ak.im.module.Group;
import ak.im.module.SearchResultModel;
import ak.im.module.ServiceAccount;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.USearchResultModel;
import ak.im.module.User;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import im.ui.view.SearchResultAdapter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import search.SearchResult;

import com.asim.protobuf.Garderex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Searches the account's contacts and groups as the user types. The "search_type" extra says what
 * is searched ("user_search" contacts, "group_search" groups, "l_c_search" the channels followed,
 * "l_b_search" the bots followed, "global_search" and others contacts and groups); "search_hint" is
 * the input's hint. A tapped hit opens its chat; the "search more" row finds users, or the channel
 * or bot of that name, on the server, where a channel or bot is followed.
 */
public class SearchActivity extends SwipeBackActivity {
    /**
     * Intent extra keys for callers; when the type is missing, onCreate falls back to
     * "global_search".
     */
    public static final String EXTRA_SEARCH_TYPE = "search_type";
    public static final String EXTRA_SEARCH_HINT = "search_hint";

    private String mSearchType;
    private SearchResultAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_search);
        // A type not named in search() behaves like the global search and finds both contacts and
        // groups.
        mSearchType = getIntent().getStringExtra(EXTRA_SEARCH_TYPE);
        if (mSearchType == null) mSearchType = "global_search";
        EditText input = findViewById(app.im.R.id.search_activity_input);
        String hint = getIntent().getStringExtra(EXTRA_SEARCH_HINT);
        if (!TextUtils.isEmpty(hint)) input.setHint(hint);
        emptyView = findViewById(app.im.R.id.search_activity_empty);
        adapter = new SearchResultAdapter(this, new ArrayList<>());
        // Each hit row reports its taps with its own view, whose tag openHit reads as the row's
        // model.
        adapter.setmItemListener(this::openHit);
        // Follow buttons carry the row's model as their tag. nameOf reads its name twice: for the
        // server request, and after success to move the manager's temporary channel into its map.
        adapter.setmFollowChannelListener(v -> follow(ChannelManager.getSingleton().followChannel(nameOf(v)), () ->
                ChannelManager.getSingleton().putChannelIntoMap(ChannelManager.getSingleton().getTempChannelByName(nameOf(v)))));
        // Bots follow the same flow: follow on the server, then copy the temporary bot into
        // BotManager's map.
        adapter.setFollowBotListener(v -> follow(BotManager.getSingleton().followBot(nameOf(v)), () ->
                BotManager.getSingleton().putBotIntoMap(BotManager.getSingleton().getTempBotByName(nameOf(v)))));
        ((ListView) findViewById(app.im.R.id.search_activity_list)).setAdapter(adapter);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the whole search synchronously on the UI thread with the
                // trimmed text, including the blockingFirst calls in search().
                search(s.toString().trim());
            }
        });
    }

    /** What this screen searches ("user_search", "group_search", "global_search", ...). */
    public String getmSearchType() {
        return mSearchType;
    }

    private void search(String text) {
        List<SearchResultModel> hits = new ArrayList<>();
        // Both sides are lowered with Locale.ROOT, avoiding locale-specific case rules; "Ab"
        // becomes "ab" and matches a nickname "LAB".
        String key = text.toLowerCase(Locale.ROOT);
        // An empty key yields no hits and no "search more" row, so clearing the input empties the
        // list and hides the empty view.
        if (!key.isEmpty() && "l_c_search".equals(mSearchType)) {
            // blockingFirst waits for the manager's first sorted list before matching; channels
            // match on name or nick, and bots do the same below.
            for (AKChannel c : ChannelManager.getSingleton().getSortedChannelListByNickname().blockingFirst()) {
                if (matches(key, c.name, c.nick)) hits.add(new ChannelSearchResultModel(c));
            }
        } else if (!key.isEmpty() && "l_b_search".equals(mSearchType)) {
            for (AKBot b : BotManager.getSingleton().getSortedBotListByNickname().blockingFirst()) {
                if (matches(key, b.name, b.nick)) hits.add(new BotSearchResultModel(b));
            }
        } else if (!key.isEmpty()) {
            // For the generic types, contacts come before groups in the hits. "group_search" skips
            // contacts and "user_search" skips groups.
            if (!"group_search".equals(mSearchType)) {
                for (User u : UserManager.getInstance().getFriendList()) {
                    // A contact matches when any of its four names contains the key; matches skips
                    // null names.
                    if (matches(key, u.getName(), u.getNickName(), u.getRemarkNickName(), u.getDisplayName())) {
                        hits.add(new USearchResultModel(u));
                    }
                }
            }
            if (!"user_search".equals(mSearchType)) {
                for (Group g : GroupManager.getInstance().getAllGroup()) {
                    if (matches(key, g.getSimpleName(), g.getNickName())) {
                        hits.add(new GSearchResultModel(g));
                    }
                }
            }
        }
        // The empty view is decided before the "search more" row is added, so it can show together
        // with that row.
        emptyView.setVisibility(!key.isEmpty() && hits.isEmpty() ? View.VISIBLE : View.GONE);
        // The "search more" row (type 17) asks the server for users beyond the contacts, or for channels or bots.
        if (!key.isEmpty() && Arrays.asList("user_search", "global_search", "l_c_search", "l_b_search").contains(mSearchType)) {
            // This row has null fields, so openHit recognises it by type 17, checked only after
            // every subclass test.
            hits.add(new SearchResultModel(17, null, null));
        }
        // The adapter receives both the lowered key and the trimmed text as typed.
        adapter.setmSearchKeyWords(key);
        adapter.setmShowSearchKeyWords(text);
        adapter.refreshList(hits);
    }

    /**
     * True as soon as any non-null value contains the key after lowering; false when every value
     * is null or none contains it.
     */
    private static boolean matches(String key, String... values) {
        for (String v : values) {
            if (v != null && v.toLowerCase(Locale.ROOT).contains(key)) return true;
        }
        return false;
    }

    private void openHit(View view) {
        Object tag = view.getTag();
        Intent intent;
        // A single chat is opened by the user's JID with chat type "single".
        if (tag instanceof USearchResultModel) {
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("aim_user", ((USearchResultModel) tag).getUser().getJID());
            intent.putExtra("message.prop.chattype", "single");
        } else if (tag instanceof GSearchResultModel) {
            // The group is looked up again by its simple name; if it no longer exists, the tap
            // does nothing.
            Group group = GroupManager.getInstance().getGroupBySimpleName(((GSearchResultModel) tag).getName());
            if (group == null) return;
            intent = new Intent(this, GroupChatActivity.class);
            intent.putExtra("aim_group", group.getName());
            intent.putExtra("message.prop.chattype", "group");
        } else if (tag instanceof ChannelSearchResultModel || tag instanceof StgChannelSearchResultModel) {
            String name = ((SearchResultModel) tag).getName();
            // In a server search, the Stg models are the channels not yet followed, so they open
            // the info page; followed channels open the chat.
            if (tag instanceof ChannelSearchResultModel) GardeRexUtils.startChannelChatActivity(this, name, null, null);
            else GardeRexUtils.startChannelInfoActivity(this, name);
            return;
        } else if (tag instanceof BotSearchResultModel || tag instanceof StgBotSearchResultModel) {
            String name = ((SearchResultModel) tag).getName();
            if (tag instanceof BotSearchResultModel) GardeRexUtils.startBotChatActivity(this, name, null, null);
            else GardeRexUtils.startBotInfoActivity(this, name);
            return;
        } else if (tag instanceof SearchResultModel && ((SearchResultModel) tag).getType() == 17) {
            // Reads the current input rather than the lowered key, so the server receives the text
            // in its original case.
            String text = typed();
            if ("l_c_search".equals(mSearchType)) {
                // Channels are queried with the ChannelInnerIdType request type and the typed
                // text.
                searchServer(ChannelManager.getSingleton().queryChannelFromServer(text, Garderex.ChannelQueryRequestType.ChannelInnerIdType));
            } else if ("l_b_search".equals(mSearchType)) {
                searchServer(BotManager.getSingleton().queryBotFromServer(text));
            } else {
                // Every other search type asks the server for public users.
                searchServer(text);
            }
            return;
        } else {
            // Tags of any other kind are ignored.
            return;
        }
        startActivity(intent);
    }

    /** Finds the server's users by the text and shows them, with add buttons, in DisplaySearchInfoActivity. */
    private void searchServer(String text) {
        // Asks for page 1 with up to 50 users on the io thread. If mUsers is null, RxJava reports
        // an error, and logException only logs it.
        Observable.fromCallable(() -> UserManager.getInstance().queryPublicUser(text, 1, 50, true, null).mUsers)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(users -> {
                    // The users reach DisplaySearchInfoActivity through the shared SearchResult
                    // list, not through intent extras. The list is cleared first so that users
                    // from an earlier search do not remain.
                    List<SearchResult> results = SearchResult.getInstance().getList();
                    results.clear();
                    for (User u : users) results.add(new SearchResult(u, u.getName(), true));
                    // When no user is found, a toast is shown and this screen stays open.
                    if (results.isEmpty()) getIBaseActivity().showToast(app.im.R.string.search_activity_empty);
                    else startActivity(new Intent(this, DisplaySearchInfoActivity.class));
                }, GardeRexUtils::logException);
    }

    private String typed() {
        return ((EditText) findViewById(app.im.R.id.search_activity_input)).getText().toString().trim();
    }

    /**
     * Expects the button's tag to be a SearchResultModel; any other tag throws ClassCastException.
     */
    private static String nameOf(View followButton) {
        return ((SearchResultModel) followButton.getTag()).getName();
    }

    /** Lists the channels or bots that the server found, each with its follow button (those followed without). */
    private void searchServer(Observable<? extends List<? extends ServiceAccount>> query) {
        query.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(found -> {
                    List<SearchResultModel> hits = new ArrayList<>();
                    // Each found account becomes a followed or unfollowed model, checked by name
                    // against its manager; that choice later decides whether a tap opens the chat
                    // or the info page. Any account that is not an AKChannel is cast to AKBot.
                    for (ServiceAccount a : found) {
                        if (a instanceof AKChannel) {
                            AKChannel c = (AKChannel) a;
                            hits.add(ChannelManager.getSingleton().isFollowChannel(c.name) ? new ChannelSearchResultModel(c) : new StgChannelSearchResultModel(c));
                        } else {
                            AKBot b = (AKBot) a;
                            hits.add(BotManager.getSingleton().isFollowBot(b.name) ? new BotSearchResultModel(b) : new StgBotSearchResultModel(b));
                        }
                    }
                    // Server hits replace the list without a "search more" row.
                    emptyView.setVisibility(hits.isEmpty() ? View.VISIBLE : View.GONE);
                    adapter.refreshList(hits);
                }, GardeRexUtils::logException);
    }

    /** Follows the channel or bot on the server; once followed, it is kept and the search shows it among those followed. */
    private void follow(Observable<Garderex.OpBaseResult> request, Runnable followed) {
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // A non-zero return code shows the server's description and leaves the manager
                    // maps untouched.
                    if (result.getReturnCode() != 0) {
                        getIBaseActivity().showToast(result.getDescription());
                        return;
                    }
                    followed.run();
                    // Rerunning the search with the current input replaces the server results with
                    // the local list, where the newly stored item can now match.
                    search(typed());
                }, GardeRexUtils::logException);
    }
}

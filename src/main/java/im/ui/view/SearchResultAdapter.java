/*
 * Turns a mixed list of SearchResultModel entries into rows of a search screen, with one row
 * layout for each value of the model's getType. getView first inflates a layout and keeps its
 * child views in a per-type holder stored as the row's tag, or takes that holder back from a
 * recycled row. It then fills in names, avatars and up to two matched-field lines, colouring the
 * first occurrence of searchKeyWords in main_green. The set*Field helpers build "label:snippet"
 * text from the model's SparseArray of matched fields and use abbreviate to cut long values around
 * the match, while the set*Avatar helpers look each entity up through the manager singletons.
 * Click listeners and keywords come in through setters and are read at bind time; the clicked
 * row's model is stored as the tapped view's tag, and refreshList and removeAResult change the
 * data and trigger a rebind.
 */
package im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.BotSearchResultModel;
import ak.im.module.CSearchResultModel;
import ak.im.module.ChannelSearchResultModel;
import ak.im.module.GSearchResultModel;
import ak.im.module.Group;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.USearchResultModel;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.SearchActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import app.im.R;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;


/**
 * A recycled row keeps the text, visibility, spans and tags left by its previous bind. Each branch
 * of getView therefore has to set every view property it depends on for the current model.
 */
public class SearchResultAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied. getView casts each entry to the subclass that matches its
     * getType (type 5 to MSearchResultModel, 1 to USearchResultModel, 13 to StgUSearchResultModel,
     * and so on), so a model whose class and type disagree fails with ClassCastException when its
     * row is bound.
     */
    private List<SearchResultModel> models;
    /**
     * Obtained once from the activity. Rows are inflated with a null parent, so the inflater does
     * not apply the root element's layout_ attributes from each row XML.
     */
    private LayoutInflater inflater;
    /**
     * Attached to the action button of type 13 rows, and that button's tag then carries the row's
     * model.
     */
    private View.OnClickListener addUserListener;
    /**
     * Attached to the action button of type 14 rows, with the model as the button's tag.
     */
    private View.OnClickListener joinGroupListener;
    /**
     * Read together with itemListenerL only while binding type 17 rows, and only on the branch
     * where the search text passes the phone check and the search type matches.
     */
    private View.OnClickListener itemListenerN;
    private View.OnClickListener itemListenerL;
    /**
     * Row-level tap handler used by every row type except 12. The row's rootView gets the model as
     * its tag only when this listener is non-null.
     */
    private View.OnClickListener itemListener;
    /**
     * Attached to the action button of type 20 rows.
     */
    private View.OnClickListener followChannelListener;
    /**
     * Attached to the action button of type 24 rows.
     */
    private View.OnClickListener followBotListener;
    /**
     * Supplies string resources, the main_green colour and getmSearchType. getmSearchType decides
     * whether type 17 rows show their local and national sub-rows.
     */
    private SearchActivity activity;
    /**
     * Text sought in every highlighted field. The helpers lowercase the field before indexOf but
     * not this value, so it only matches when it is supplied in lowercase. Rows already on screen
     * keep their old spans until they are bound again.
     */
    private String searchKeyWords = "";
    /**
     * Raw search text shown to the user in type 17 rows and tested by the StringUtils phone check;
     * highlighting always uses searchKeyWords instead.
     */
    private String showSearchKeyWords = "";
    /**
     * Number of context characters kept on each side of a match by abbreviate, and after the match
     * by setMessageField, before the text is cut.
     */
    private int ellipsisLength = 3;

    /**
     * Keeps the caller's list and activity as they are. No model is read until the list view asks
     * for a count or a row.
     */
    public SearchResultAdapter(SearchActivity activity, List<SearchResultModel> models) {
        this.models = models;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so nothing is drawn. getItem, getItemViewType and getView
        // index the list directly and rely on a count taken from a non-null list.
        List<SearchResultModel> list = models;
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the model object itself, the same object getView stores as tags for the
        // listeners.
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced or an entry
        // before a row is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type picks the holder and layout in getView and also selects the avatar
        // source in loadAvatar.
        SearchResultModel model = models.get(position);
        return model.getType();
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every value from getItemViewType to lie between 0 and this count minus
        // one, so model types must stay within 0 to 30. The cases handled in getView go up to 25.
        return 31;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binding runs in two passes. The first switch gets a holder for this type, either from a
        // freshly inflated row or from the recycled row's tag; the second switch fills that holder
        // from the model.
        int type = getItemViewType(position);
        // Only the holder variable that matches type is assigned during this call; all the others
        // stay null.
        MessageHolder messageHolder = null;
        UserHolder userHolder = null;
        UserMoreHolder userMoreHolder = null;
        GroupHolder groupHolder = null;
        GroupMoreHolder groupMoreHolder = null;
        CallHolder callHolder = null;
        CallMoreHolder callMoreHolder = null;
        ChannelHolder channelHolder = null;
        ChannelMoreHolder channelMoreHolder = null;
        BotHolder botHolder = null;
        TitleHolder titleHolder = null;
        MoreHolder moreHolder = null;
        RemoteUserHolder remoteUserHolder = null;
        ClientMoreHolder clientMoreHolder = null;
        RemoteGroupHolder remoteGroupHolder = null;
        RemoteChannelHolder remoteChannelHolder = null;
        ContactMoreHolder contactMoreHolder = null;
        AppMoreHolder appMoreHolder = null;
        MediaMoreHolder mediaMoreHolder = null;
        BotMoreHolder botMoreHolder = null;
        RemoteBotHolder remoteBotHolder = null;
        NationalMoreHolder nationalMoreHolder = null;


        // No recycled row: inflate the layout for this type, look up its child views once and keep
        // them in a holder tagged on the row, so later binds skip findViewById.
        if (convertView == null) {

            switch (type) {
                case 5:
                    messageHolder = new MessageHolder();
                    // Message rows use their own layout, which has a single content line instead
                    // of two detail lines.
                    convertView = inflater.inflate(R.layout.search_result_msg_item, null);
                    messageHolder.rootView = convertView.findViewById(R.id.view);
                    messageHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    messageHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    messageHolder.contentTxt = (TextView) convertView.findViewById(R.id.content);
                    convertView.setTag(messageHolder);
                    break;
                case 1:
                    userHolder = new UserHolder();
                    // search_result_u_g_item is shared by types 1, 3, 10, 19 and 23. Only this
                    // holder also captures tv_org, which setUserField fills.
                    convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
                    userHolder.rootView = convertView.findViewById(R.id.view);
                    userHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    userHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    userHolder.orgTxt = (TextView) convertView.findViewById(R.id.tv_org);
                    userHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    userHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    convertView.setTag(userHolder);
                    break;
                case 2:
                    userMoreHolder = new UserMoreHolder();
                    // Every footer type (2, 4, 6, 11, 15, 16, 18, 21, 22, 25) inflates
                    // search_result_more_item and keeps only its root and title. Type 17 uses the
                    // same layout but also keeps its two sub-rows.
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    userMoreHolder.rootView = convertView.findViewById(R.id.view);
                    userMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(userMoreHolder);
                    break;
                case 3:
                    groupHolder = new GroupHolder();
                    convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
                    groupHolder.rootView = convertView.findViewById(R.id.view);
                    groupHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    groupHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    groupHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    groupHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    convertView.setTag(groupHolder);
                    break;
                case 4:
                    groupMoreHolder = new GroupMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    groupMoreHolder.rootView = convertView.findViewById(R.id.view);
                    groupMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(groupMoreHolder);
                    break;
                case 10:
                    callHolder = new CallHolder();
                    convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
                    callHolder.rootView = convertView.findViewById(R.id.view);
                    callHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    callHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    callHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    callHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    convertView.setTag(callHolder);
                    break;
                case 11:
                    callMoreHolder = new CallMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    callMoreHolder.rootView = convertView.findViewById(R.id.view);
                    callMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(callMoreHolder);
                    break;
                case 19:
                    channelHolder = new ChannelHolder();
                    convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
                    channelHolder.rootView = convertView.findViewById(R.id.view);
                    channelHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    channelHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    channelHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    channelHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    convertView.setTag(channelHolder);
                    break;
                case 23:
                    botHolder = new BotHolder();
                    convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
                    botHolder.rootView = convertView.findViewById(R.id.view);
                    botHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    botHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    botHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    botHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    convertView.setTag(botHolder);
                    break;
                case 21:
                    channelMoreHolder = new ChannelMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    channelMoreHolder.rootView = convertView.findViewById(R.id.view);
                    channelMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(channelMoreHolder);
                    break;
                case 12:
                    titleHolder = new TitleHolder();
                    // Section header rows keep only their title text and no root view, because no
                    // click listener is ever attached to them.
                    convertView = inflater.inflate(R.layout.search_result_title_item, null);
                    titleHolder.titleTxt = (TextView) convertView.findViewById(R.id.search_category_title);
                    convertView.setTag(titleHolder);
                    break;
                case 6:
                    moreHolder = new MoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    moreHolder.rootView = convertView.findViewById(R.id.view);
                    moreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(moreHolder);
                    break;
                case 13:
                    remoteUserHolder = new RemoteUserHolder();
                    // Remote rows (types 13, 14, 20, 24) share search_result_remote_item with its
                    // action button. Only the user variant also keeps t3 and server_id.
                    convertView = inflater.inflate(R.layout.search_result_remote_item, null);
                    remoteUserHolder.rootView = convertView.findViewById(R.id.view);
                    remoteUserHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    remoteUserHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    remoteUserHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    remoteUserHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    remoteUserHolder.thirdTxt = (TextView) convertView.findViewById(R.id.t3);
                    remoteUserHolder.opBtn = (Button) convertView.findViewById(R.id.op_btn);
                    remoteUserHolder.serverIdTxt = (TextView) convertView.findViewById(R.id.server_id);
                    convertView.setTag(remoteUserHolder);
                    break;
                case 15:
                    clientMoreHolder = new ClientMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    clientMoreHolder.rootView = convertView.findViewById(R.id.view);
                    clientMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(clientMoreHolder);
                    break;
                case 14:
                    remoteGroupHolder = new RemoteGroupHolder();
                    convertView = inflater.inflate(R.layout.search_result_remote_item, null);
                    remoteGroupHolder.rootView = convertView.findViewById(R.id.view);
                    remoteGroupHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    remoteGroupHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    remoteGroupHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    remoteGroupHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    remoteGroupHolder.opBtn = (Button) convertView.findViewById(R.id.op_btn);
                    convertView.setTag(remoteGroupHolder);
                    break;
                case 20:
                    remoteChannelHolder = new RemoteChannelHolder();
                    convertView = inflater.inflate(R.layout.search_result_remote_item, null);
                    remoteChannelHolder.rootView = convertView.findViewById(R.id.view);
                    remoteChannelHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    remoteChannelHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    remoteChannelHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    remoteChannelHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    remoteChannelHolder.opBtn = (Button) convertView.findViewById(R.id.op_btn);
                    convertView.setTag(remoteChannelHolder);
                    break;
                case 24:
                    remoteBotHolder = new RemoteBotHolder();
                    convertView = inflater.inflate(R.layout.search_result_remote_item, null);
                    remoteBotHolder.rootView = convertView.findViewById(R.id.view);
                    remoteBotHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
                    remoteBotHolder.nameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
                    remoteBotHolder.detailTxt = (TextView) convertView.findViewById(R.id.t1);
                    remoteBotHolder.secondTxt = (TextView) convertView.findViewById(R.id.t2);
                    remoteBotHolder.opBtn = (Button) convertView.findViewById(R.id.op_btn);
                    convertView.setTag(remoteBotHolder);
                    break;
                case 16:
                    mediaMoreHolder = new MediaMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    mediaMoreHolder.rootView = convertView.findViewById(R.id.view);
                    mediaMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(mediaMoreHolder);
                    break;
                case 22:
                    appMoreHolder = new AppMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    appMoreHolder.rootView = convertView.findViewById(R.id.view);
                    appMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(appMoreHolder);
                    break;
                case 25:
                    botMoreHolder = new BotMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    botMoreHolder.rootView = convertView.findViewById(R.id.view);
                    botMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(botMoreHolder);
                    break;
                case 18:
                    contactMoreHolder = new ContactMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    contactMoreHolder.rootView = convertView.findViewById(R.id.view);
                    contactMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(contactMoreHolder);
                    break;
                case 17:
                    nationalMoreHolder = new NationalMoreHolder();
                    convertView = inflater.inflate(R.layout.search_result_more_item, null);
                    nationalMoreHolder.rootView = convertView.findViewById(R.id.view);
                    nationalMoreHolder.titleTxt = (TextView) convertView.findViewById(R.id.title);
                    // The national and local sub-rows sit inside the same footer layout; binding
                    // shows or hides them each time.
                    nationalMoreHolder.nationalView = convertView.findViewById(R.id.view_national);
                    nationalMoreHolder.nationalTitle = (TextView) convertView.findViewById(R.id.title_national);
                    nationalMoreHolder.localView = convertView.findViewById(R.id.view_local);
                    nationalMoreHolder.localTitle = (TextView) convertView.findViewById(R.id.title_national_local);
                    convertView.setTag(nationalMoreHolder);
                    break;
                default:
                    break;
            }
        } else {
            // Recycled row: the tag is cast to the holder class for this view type. The cast holds
            // because the list view only passes back a convertView that was created for the same
            // getItemViewType value.
            switch (type) {
                case 5:
                    messageHolder = (MessageHolder) convertView.getTag();
                    break;
                case 1:
                    userHolder = (UserHolder) convertView.getTag();
                    break;
                case 2:
                    userMoreHolder = (UserMoreHolder) convertView.getTag();
                    break;
                case 3:
                    groupHolder = (GroupHolder) convertView.getTag();
                    break;
                case 4:
                    groupMoreHolder = (GroupMoreHolder) convertView.getTag();
                    break;
                case 10:
                    callHolder = (CallHolder) convertView.getTag();
                    break;
                case 11:
                    callMoreHolder = (CallMoreHolder) convertView.getTag();
                    break;
                case 19:
                    channelHolder = (ChannelHolder) convertView.getTag();
                    break;
                case 23:
                    botHolder = (BotHolder) convertView.getTag();
                    break;
                case 21:
                    channelMoreHolder = (ChannelMoreHolder) convertView.getTag();
                    break;
                case 12:
                    titleHolder = (TitleHolder) convertView.getTag();
                    break;
                case 6:
                    moreHolder = (MoreHolder) convertView.getTag();
                    break;
                case 13:
                    remoteUserHolder = (RemoteUserHolder) convertView.getTag();
                    break;
                case 15:
                    clientMoreHolder = (ClientMoreHolder) convertView.getTag();
                    break;
                case 14:
                    remoteGroupHolder = (RemoteGroupHolder) convertView.getTag();
                    break;
                case 20:
                    remoteChannelHolder = (RemoteChannelHolder) convertView.getTag();
                    break;
                case 16:
                    mediaMoreHolder = (MediaMoreHolder) convertView.getTag();
                    break;
                case 22:
                    appMoreHolder = (AppMoreHolder) convertView.getTag();
                    break;
                case 25:
                    botMoreHolder = (BotMoreHolder) convertView.getTag();
                    break;
                case 18:
                    contactMoreHolder = (ContactMoreHolder) convertView.getTag();
                    break;
                case 24:
                    remoteBotHolder = (RemoteBotHolder) convertView.getTag();
                    break;
                case 17:
                    nationalMoreHolder = (NationalMoreHolder) convertView.getTag();
                    break;
                default:
                    break;
            }
        }

        // Second pass: fill the holder. Each case casts the model to the subclass that its view
        // type implies.
        switch (type) {
            case 5:
                MSearchResultModel model = (MSearchResultModel) models.get(position);
                messageHolder.nameTxt.setText(model.getDisplayName());
                // A message whose name equals the logged-in username gets the fixed private_cloud
                // drawable. Any other name goes through loadAvatar, which picks the avatar source
                // from the message's chat type.
                if (AppConfigManager.getInstance().getUsername().equals(model.getName())) {
                    GlideImageManager.getInstance().loadImageFromResource(messageHolder.avatarImg, R.drawable.private_cloud);
                } else {
                    loadAvatar(messageHolder.avatarImg, models.get(position));
                }
                // Only the first key in the SparseArray is rendered, because message rows have a
                // single content line. With an empty array, contentTxt is not written.
                SparseArray<String> setMap = model.getmContentArray();
                if (model.getmContentArray().size() >= 1) {
                    int key = setMap.keyAt(0);
                    setMessageField(messageHolder.contentTxt, model, key);
                }
                // The model becomes the root view's tag so itemListener can tell which result was
                // tapped.
                if (itemListener != null) {
                    messageHolder.rootView.setOnClickListener(itemListener);
                    messageHolder.rootView.setTag(model);
                }
                break;
            case 1:
                // The row is filled in this order: avatar, highlighted display name, then one or
                // two matched fields depending on how many keys the model carries.
                loadAvatar(userHolder.avatarImg, models.get(position));
                USearchResultModel uModel = (USearchResultModel) models.get(position);
                SparseArray<String> usetMap = uModel.getmContentArray();
                highlightText(userHolder.nameTxt, uModel.getDisplayName());
                // Zero keys hides both detail lines. One key fills only detailTxt. Two or more
                // keys fill detailTxt and secondTxt with the first two keys in SparseArray order,
                // which is ascending key order, and any keys after the second are never shown.
                if (uModel.getmContentArray().size() <= 0) {
                    userHolder.detailTxt.setVisibility(View.GONE);
                    userHolder.secondTxt.setVisibility(View.GONE);
                } else if (uModel.getmContentArray().size() == 1) {
                    userHolder.detailTxt.setVisibility(View.VISIBLE);
                    int ukey = usetMap.keyAt(0);
                    // setUserField also writes orgTxt from the user's organisation name, so the
                    // org line is only refreshed when at least one field is rendered.
                    setUserField(userHolder.detailTxt, userHolder.orgTxt,uModel,ukey,uModel.getUser());
                    userHolder.secondTxt.setVisibility(View.GONE);
                } else if (uModel.getmContentArray().size() >= 2) {
                    userHolder.detailTxt.setVisibility(View.VISIBLE);
                    userHolder.secondTxt.setVisibility(View.VISIBLE);
                    int ukey = usetMap.keyAt(0);
                    setUserField(userHolder.detailTxt,  userHolder.orgTxt,uModel,ukey,uModel.getUser());
                    ukey = usetMap.keyAt(1);
                    setUserField(userHolder.secondTxt, userHolder.orgTxt, uModel, ukey,uModel.getUser());
                }
                // After the fields are filled, a user who is already in the contacts map and whose
                // isShowPhoneNumber is false has both detail lines hidden again, overriding the
                // visibility set above.
                User user = uModel.getUser();
                if (user != null) {
                    if (UserManager.getInstance().contactersContainsKey(user.getJID()) && !user.isShowPhoneNumber()) {
                        userHolder.detailTxt.setVisibility(View.GONE);
                        userHolder.secondTxt.setVisibility(View.GONE);
                    }
                }
                if (itemListener != null) {
                    userHolder.rootView.setOnClickListener(itemListener);
                    userHolder.rootView.setTag(models.get(position));
                }
                break;
            case 2:
                // The footer text is check_all, the count and x_result joined by single spaces;
                // with a count of 7 it reads "<check_all> 7 <x_result>". The count comes from the
                // model's getCount, not from the size of the list.
                String title_1 = ResourceUtils.getString(activity, R.string.check_all);
                int count = models.get(position).getCount();
                String result = ResourceUtils.getString(activity, R.string.x_result);
                userMoreHolder.titleTxt.setText(title_1 + " " + count + " " + result);
                if (itemListener != null) {
                    userMoreHolder.rootView.setOnClickListener(itemListener);
                    userMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 3:
                // Group rows call setGroupAvatar directly; loadAvatar would pick the same helper
                // for type 3.
                setGroupAvatar(groupHolder.avatarImg, models.get(position));
                GSearchResultModel gModel = (GSearchResultModel) models.get(position);
                SparseArray<String> gsetMap = gModel.getmContentArray();
                highlightText(groupHolder.nameTxt, gModel.getDisplayName());
                if (gModel.getmContentArray().size() <= 0) {
                    groupHolder.detailTxt.setVisibility(View.GONE);
                    groupHolder.secondTxt.setVisibility(View.GONE);
                } else if (gModel.getmContentArray().size() == 1) {
                    groupHolder.detailTxt.setVisibility(View.VISIBLE);
                    int gkey = gsetMap.keyAt(0);
                    setGroupField(groupHolder.detailTxt, gModel, gkey);
                    groupHolder.secondTxt.setVisibility(View.GONE);
                } else if (gModel.getmContentArray().size() >= 2) {
                    groupHolder.detailTxt.setVisibility(View.VISIBLE);
                    groupHolder.secondTxt.setVisibility(View.VISIBLE);
                    int gkey = gsetMap.keyAt(0);
                    setGroupField(groupHolder.detailTxt, gModel, gkey);
                    gkey = gsetMap.keyAt(1);
                    setGroupField(groupHolder.secondTxt, gModel, gkey);
                }
                if (itemListener != null) {
                    groupHolder.rootView.setOnClickListener(itemListener);
                    groupHolder.rootView.setTag(models.get(position));
                }
                break;
            case 4:
                // Same footer format as type 2 rows, using this model's own count.
                String title_2 = ResourceUtils.getString(activity, R.string.check_all);
                int count2 = models.get(position).getCount();
                String result2 = ResourceUtils.getString(activity, R.string.x_result);
                groupMoreHolder.titleTxt.setText(title_2 + " " + count2 + " " + result2);
                if (itemListener != null) {
                    groupMoreHolder.rootView.setOnClickListener(itemListener);
                    groupMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 10:
                loadAvatar(callHolder.avatarImg, models.get(position));
                CSearchResultModel cameModel = (CSearchResultModel) models.get(position);
                SparseArray<String> csetMap = cameModel.getmContentArray();
                highlightText(callHolder.nameTxt, cameModel.getDisplayName());
                // Call rows: with one key, detailTxt shows that key's value followed by the
                // x_call_log string. With two or more keys, that text moves to secondTxt, and
                // detailTxt shows the second key through setCallField's label and highlight.
                if (cameModel.getmContentArray().size() == 1) {
                    callHolder.detailTxt.setVisibility(View.VISIBLE);
                    callHolder.secondTxt.setVisibility(View.GONE);
                    int gkey = csetMap.keyAt(0);
                    callHolder.detailTxt.setText(csetMap.get(gkey) + ResourceUtils.getString(activity, R.string.x_call_log));
                } else if (cameModel.getmContentArray().size() >= 2) {
                    callHolder.detailTxt.setVisibility(View.VISIBLE);
                    callHolder.secondTxt.setVisibility(View.VISIBLE);
                    int gkey = csetMap.keyAt(0);
                    callHolder.secondTxt.setText(csetMap.get(gkey) + ResourceUtils.getString(activity, R.string.x_call_log));
                    gkey = csetMap.keyAt(1);
                    setCallField(callHolder.detailTxt, cameModel, gkey);
                }
                if (itemListener != null) {
                    callHolder.rootView.setOnClickListener(itemListener);
                    callHolder.rootView.setTag(models.get(position));
                }
                break;
            case 11:
                // Same footer format as the other footer rows, for type 11.
                String title_3 = ResourceUtils.getString(activity, R.string.check_all);
                int count3 = models.get(position).getCount();
                String result3 = ResourceUtils.getString(activity, R.string.x_result);
                callMoreHolder.titleTxt.setText(title_3 + " " + count3 + " " + result3);
                if (itemListener != null) {
                    callMoreHolder.rootView.setOnClickListener(itemListener);
                    callMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 19:
                // Channel rows follow the user-row pattern: highlighted name, then zero, one or
                // two matched fields rendered by setChannelField.
                loadAvatar(channelHolder.avatarImg, models.get(position));
                ChannelSearchResultModel channelModel = (ChannelSearchResultModel) models.get(position);
                SparseArray<String> setMap_c = channelModel.getmContentArray();
                highlightText(channelHolder.nameTxt, channelModel.getDisplayName());
                if (channelModel.getmContentArray().size() <= 0) {
                    channelHolder.detailTxt.setVisibility(View.GONE);
                    channelHolder.secondTxt.setVisibility(View.GONE);
                } else if (channelModel.getmContentArray().size() == 1) {
                    channelHolder.detailTxt.setVisibility(View.VISIBLE);
                    int ukey = setMap_c.keyAt(0);
                    setChannelField(channelHolder.detailTxt, channelModel, ukey);
                    channelHolder.secondTxt.setVisibility(View.GONE);
                } else if (channelModel.getmContentArray().size() >= 2) {
                    channelHolder.detailTxt.setVisibility(View.VISIBLE);
                    channelHolder.secondTxt.setVisibility(View.VISIBLE);
                    int ukey = setMap_c.keyAt(0);
                    setChannelField(channelHolder.detailTxt, channelModel, ukey);
                    ukey = setMap_c.keyAt(1);
                    setChannelField(channelHolder.secondTxt, channelModel, ukey);
                }
                if (itemListener != null) {
                    channelHolder.rootView.setOnClickListener(itemListener);
                    channelHolder.rootView.setTag(models.get(position));
                }
                break;
            case 23:
                // Bot rows repeat the channel-row logic, using setBotField and the bot avatar
                // helper.
                loadAvatar(botHolder.avatarImg, models.get(position));
                BotSearchResultModel botModel = (BotSearchResultModel) models.get(position);
                SparseArray<String> setMap_b = botModel.getmContentArray();
                highlightText(botHolder.nameTxt, botModel.getDisplayName());
                if (botModel.getmContentArray().size() <= 0) {
                    botHolder.detailTxt.setVisibility(View.GONE);
                    botHolder.secondTxt.setVisibility(View.GONE);
                } else if (botModel.getmContentArray().size() == 1) {
                    botHolder.detailTxt.setVisibility(View.VISIBLE);
                    int ukey = setMap_b.keyAt(0);
                    setBotField(botHolder.detailTxt, botModel, ukey);
                    botHolder.secondTxt.setVisibility(View.GONE);
                } else if (botModel.getmContentArray().size() >= 2) {
                    botHolder.detailTxt.setVisibility(View.VISIBLE);
                    botHolder.secondTxt.setVisibility(View.VISIBLE);
                    int ukey = setMap_b.keyAt(0);
                    setBotField(botHolder.detailTxt, botModel, ukey);
                    ukey = setMap_b.keyAt(1);
                    setBotField(botHolder.secondTxt, botModel, ukey);
                }
                if (itemListener != null) {
                    botHolder.rootView.setOnClickListener(itemListener);
                    botHolder.rootView.setTag(models.get(position));
                }
                break;
            case 21:
                // Footer for type 21 rows, in the same "<check_all> count <x_result>" format.
                String title_c = ResourceUtils.getString(activity, R.string.check_all);
                int channelCount = models.get(position).getCount();
                String channelResult = ResourceUtils.getString(activity, R.string.x_result);
                channelMoreHolder.titleTxt.setText(title_c + " " + channelCount + " " + channelResult);
                if (itemListener != null) {
                    channelMoreHolder.rootView.setOnClickListener(itemListener);
                    channelMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 12:
                // Section headers show the model's display name as plain text, with no highlight
                // and no click handling.
                titleHolder.titleTxt.setText(models.get(position).getDisplayName());
                break;
            case 13:
                loadAvatar(remoteUserHolder.avatarImg, models.get(position));
                StgUSearchResultModel susearchResultModel = (StgUSearchResultModel) models.get(position);
                // If the remote user also has a local record with a non-empty getAkeyId, that
                // value is used in the server id line below; otherwise fullname stays empty.
                User user1 = UserManager.getInstance().getUserByNameFromLoacl(susearchResultModel.getName());
                String fullname = "";
                if (user1 != null && !TextUtils.isEmpty(user1.getAkeyId())) {
                    String username = user1.getAkeyId();
                    fullname = username;
                }
                // The raw name is used for the friendship checks and for splitting off the part
                // after "#".
                String toname = susearchResultModel.getName();
                SparseArray<String> setMap_s = susearchResultModel.getmContentArray();
                highlightText(remoteUserHolder.nameTxt, susearchResultModel.getDisplayName());
                // Same zero, one or two-field visibility rules as user rows, but each field is
                // rendered by setStgUserField.
                if (susearchResultModel.getmContentArray().size() <= 0) {
                    remoteUserHolder.detailTxt.setVisibility(View.GONE);
                    remoteUserHolder.secondTxt.setVisibility(View.GONE);
                } else if (susearchResultModel.getmContentArray().size() == 1) {
                    remoteUserHolder.detailTxt.setVisibility(View.VISIBLE);
                    remoteUserHolder.secondTxt.setVisibility(View.GONE);
                    int setKey = setMap_s.keyAt(0);
                    setStgUserField(remoteUserHolder.detailTxt, susearchResultModel, setKey);
                } else if (susearchResultModel.getmContentArray().size() >= 2) {
                    remoteUserHolder.detailTxt.setVisibility(View.VISIBLE);
                    int setKey = setMap_s.keyAt(0);
                    setStgUserField(remoteUserHolder.detailTxt, susearchResultModel, setKey);
                    remoteUserHolder.secondTxt.setVisibility(View.VISIBLE);
                    setKey = setMap_s.keyAt(1);
                    setStgUserField(remoteUserHolder.secondTxt, susearchResultModel, setKey);
                }
                Boolean allowAutoAddFriend = AppConfigManager.getInstance().isAllowAutoAddFriend();
                if (allowAutoAddFriend | UserManager.getInstance().isMyFriend(toname)) {
                    remoteUserHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.chat_btn));
                } else if (UserManager.getInstance().isAddedUser(toname)) {
                    remoteUserHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.add_again));
                } else {
                    remoteUserHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.add));
                }
                remoteUserHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.chat_btn));
                remoteUserHolder.opBtn.setVisibility(View.VISIBLE); //显示注册或聊天
                remoteUserHolder.thirdTxt.setVisibility(View.GONE); //不显示label标签
                // The action button carries the model as its tag so addUserListener knows which
                // remote user was chosen.
                if (addUserListener != null) {
                    remoteUserHolder.opBtn.setOnClickListener(addUserListener);
                    remoteUserHolder.opBtn.setTag(models.get(position));
                }
                if (itemListener != null) {
                    remoteUserHolder.rootView.setOnClickListener(itemListener);
                    remoteUserHolder.rootView.setTag(models.get(position));
                }

                // Server id line: for a name like "alice#s2", split("#") gives ["alice", "s2"] and
                // the line reads "@" + fullname + ":s2". A name such as "alice#" splits into one
                // element because Java's split drops trailing empty strings, so the line is
                // hidden, just as for names without "#" or empty names. The text is also cleared,
                // so a recycled row cannot show an old server id.
                if(!TextUtils.isEmpty(toname)){
                    if (toname.contains("#")){
                        if(toname.split("#").length>1){
                            remoteUserHolder.serverIdTxt.setVisibility(View.VISIBLE);
                            remoteUserHolder.serverIdTxt.setText("@" + fullname + ":" +toname.split("#")[1]);

                        }else {
                            remoteUserHolder.serverIdTxt.setText("");
                            remoteUserHolder.serverIdTxt.setVisibility(View.GONE);
                        }
                    }else {
                        remoteUserHolder.serverIdTxt.setText("");
                        remoteUserHolder.serverIdTxt.setVisibility(View.GONE);
                    }
                }else {
                    remoteUserHolder.serverIdTxt.setText("");
                    remoteUserHolder.serverIdTxt.setVisibility(View.GONE);
                }

                break;
            case 15:
                // Footer for type 15 rows, built the same way as the other footers.
                String title_2_c = ResourceUtils.getString(activity, R.string.check_all);
                int count2_c = models.get(position).getCount();
                String result2_c = ResourceUtils.getString(activity, R.string.x_result);
                clientMoreHolder.titleTxt.setText(title_2_c + " " + count2_c + " " + result2_c);
                if (itemListener != null) {
                    clientMoreHolder.rootView.setOnClickListener(itemListener);
                    clientMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 14:
                // Remote group rows show at most one matched field, always on detailTxt, with
                // secondTxt hidden.
                loadAvatar(remoteGroupHolder.avatarImg, models.get(position));
                StgGSearchResultModel sgModel = (StgGSearchResultModel) models.get(position);
                SparseArray<String> setMap_g = sgModel.getmContentArray();
                highlightText(remoteGroupHolder.nameTxt, sgModel.getDisplayName());
                if (sgModel.getmContentArray().size() <= 0) {
                    remoteGroupHolder.detailTxt.setVisibility(View.GONE);
                    remoteGroupHolder.secondTxt.setVisibility(View.GONE);
                } else if (sgModel.getmContentArray().size() >= 1) {
                    remoteGroupHolder.detailTxt.setVisibility(View.VISIBLE);
                    remoteGroupHolder.secondTxt.setVisibility(View.GONE);
                    int key = setMap_g.keyAt(0);
                    setStgGroupField(remoteGroupHolder.detailTxt, sgModel, key);
                }
                // The join button is wired only when a listener was supplied, but its request_join
                // label is set in every case.
                if (joinGroupListener != null) {
                    remoteGroupHolder.opBtn.setOnClickListener(joinGroupListener);
                    remoteGroupHolder.opBtn.setTag(models.get(position));
                }
                remoteGroupHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.request_join));
                if (itemListener != null) {
                    remoteGroupHolder.rootView.setOnClickListener(itemListener);
                    remoteGroupHolder.rootView.setTag(models.get(position));
                }
                break;
            case 18: //通讯录type=18
                // Footer for type 18 rows, built the same way as the other footers.
                String title_contact = ResourceUtils.getString(activity, R.string.check_all);
                int count_contact = models.get(position).getCount();
                String result_contact = ResourceUtils.getString(activity, R.string.x_result);
                contactMoreHolder.titleTxt.setText(title_contact + " " + count_contact + " " + result_contact);
                if (itemListener != null) {
                    contactMoreHolder.rootView.setOnClickListener(itemListener);
                    contactMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 20:
                // Remote channel rows: the avatar comes from the temporary channel store through
                // loadAvatar, and the name is highlighted from the base model's display name.
                loadAvatar(remoteChannelHolder.avatarImg, models.get(position));
                StgChannelSearchResultModel stgSearchResultModel = (StgChannelSearchResultModel) models.get(position);
                SparseArray<String> setMap_stg = stgSearchResultModel.getmContentArray();
                highlightText(remoteChannelHolder.nameTxt, models.get(position).getDisplayName());
                // An empty array hides both lines. Any non-empty array puts its first key on
                // detailTxt and hides secondTxt.
                if (stgSearchResultModel.getmContentArray().size() <= 0) {
                    remoteChannelHolder.detailTxt.setVisibility(View.GONE);
                    remoteChannelHolder.secondTxt.setVisibility(View.GONE);
                } else if (stgSearchResultModel.getmContentArray().size() >= 1) {
                    remoteChannelHolder.detailTxt.setVisibility(View.VISIBLE);
                    remoteChannelHolder.secondTxt.setVisibility(View.GONE);
                    int key = setMap_stg.keyAt(0);
                    setStgChannelField(remoteChannelHolder.detailTxt, stgSearchResultModel, key);
                } else if (stgSearchResultModel.getmContentArray().size() >= 2) {
                    remoteChannelHolder.detailTxt.setVisibility(View.VISIBLE);
                    int key = setMap_stg.keyAt(0);
                    setStgChannelField(remoteChannelHolder.detailTxt, stgSearchResultModel, key);
                    remoteChannelHolder.secondTxt.setVisibility(View.VISIBLE);
                    key = setMap_stg.keyAt(1);
                    setStgChannelField(remoteChannelHolder.secondTxt, stgSearchResultModel, key);
                }
                // The follow button gets followChannelListener and the model as its tag only when
                // a listener exists; its label is always follow_channel.
                if (followChannelListener != null) {
                    remoteChannelHolder.opBtn.setOnClickListener(followChannelListener);
                    remoteChannelHolder.opBtn.setTag(models.get(position));
                }
                remoteChannelHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.follow_channel));
                if (itemListener != null) {
                    remoteChannelHolder.rootView.setOnClickListener(itemListener);
                    remoteChannelHolder.rootView.setTag(models.get(position));
                }
                break;
            case 24:
                // Remote bot rows mirror remote channel rows, using setStgBotField for the field
                // and followBotListener on the button.
                loadAvatar(remoteBotHolder.avatarImg, models.get(position));
                StgBotSearchResultModel stgBotSearchResultModel = (StgBotSearchResultModel) models.get(position);
                SparseArray<String> setMap_stg_b = stgBotSearchResultModel.getmContentArray();
                highlightText(remoteBotHolder.nameTxt, models.get(position).getDisplayName());
                // As with remote channels, a non-empty array shows only its first key, on
                // detailTxt.
                if (stgBotSearchResultModel.getmContentArray().size() <= 0) {
                    remoteBotHolder.detailTxt.setVisibility(View.GONE);
                    remoteBotHolder.secondTxt.setVisibility(View.GONE);
                } else if (stgBotSearchResultModel.getmContentArray().size() >= 1) {
                    remoteBotHolder.detailTxt.setVisibility(View.VISIBLE);
                    remoteBotHolder.secondTxt.setVisibility(View.GONE);
                    int key = setMap_stg_b.keyAt(0);
                    setStgBotField(remoteBotHolder.detailTxt, stgBotSearchResultModel, key);
                } else if (stgBotSearchResultModel.getmContentArray().size() >= 2) {
                    remoteBotHolder.detailTxt.setVisibility(View.VISIBLE);
                    int key = setMap_stg_b.keyAt(0);
                    setStgBotField(remoteBotHolder.detailTxt, stgBotSearchResultModel, key);
                    remoteBotHolder.secondTxt.setVisibility(View.VISIBLE);
                    key = setMap_stg_b.keyAt(1);
                    setStgBotField(remoteBotHolder.secondTxt, stgBotSearchResultModel, key);
                }
                if (followBotListener != null) {
                    remoteBotHolder.opBtn.setOnClickListener(followBotListener);
                    remoteBotHolder.opBtn.setTag(models.get(position));
                }
                remoteBotHolder.opBtn.setText(ResourceUtils.getString(activity, R.string.follow_bot));
                if (itemListener != null) {
                    remoteBotHolder.rootView.setOnClickListener(itemListener);
                    remoteBotHolder.rootView.setTag(models.get(position));
                }
                break;
            case 25:
                // Footer for type 25 rows, built the same way as the other footers.
                String title_b = ResourceUtils.getString(activity, R.string.check_all);
                int botCount = models.get(position).getCount();
                String botResult = ResourceUtils.getString(activity, R.string.x_result);
                botMoreHolder.titleTxt.setText(title_b + " " + botCount + " " + botResult);
                if (itemListener != null) {
                    botMoreHolder.rootView.setOnClickListener(itemListener);
                    botMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 16:
                // Footer for type 16 rows, built the same way as the other footers.
                String mediatitle_2 = ResourceUtils.getString(activity, R.string.check_all);
                int mediacount2 = models.get(position).getCount();
                String mediaresult2 = ResourceUtils.getString(activity, R.string.x_result);
                mediaMoreHolder.titleTxt.setText(mediatitle_2 + " " + mediacount2 + " " + mediaresult2);
                if (itemListener != null) {
                    mediaMoreHolder.rootView.setOnClickListener(itemListener);
                    mediaMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 6:
                // Footer for type 6 rows, built the same way as the other footers.
                String title_5 = ResourceUtils.getString(activity, R.string.check_all);
                int count5 = models.get(position).getCount();
                String result5 = ResourceUtils.getString(activity, R.string.x_result);
                moreHolder.titleTxt.setText(title_5 + " " + count5 + " " + result5);
                if (itemListener != null) {
                    moreHolder.rootView.setOnClickListener(itemListener);
                    moreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 22:
                // Footer for type 22 rows, built the same way as the other footers.
                String apptitle_5 = ResourceUtils.getString(activity, R.string.check_all);
                int appcount5 = models.get(position).getCount();
                String appresult5 = ResourceUtils.getString(activity, R.string.x_result);
                appMoreHolder.titleTxt.setText(apptitle_5 + " " + appcount5 + " " + appresult5);
                if (itemListener != null) {
                    appMoreHolder.rootView.setOnClickListener(itemListener);
                    appMoreHolder.rootView.setTag(models.get(position));
                }
                break;
            case 17:

                // The title depends on the model's name. An empty name gives the
                // search_more_after_click format filled with showSearchKeyWords; a non-empty name
                // gives box_content_24 followed directly by the name.
                nationalMoreHolder.titleTxt.setText(TextUtils.isEmpty(models.get(position).getName()) ? String.format(ResourceUtils.getString(activity, R.string.search_more_after_click), showSearchKeyWords) : ResourceUtils.getString(activity, R.string.box_content_24) + models.get(position).getName());


                if (itemListener != null) {
                    nationalMoreHolder.rootView.setOnClickListener(itemListener);
                    nationalMoreHolder.rootView.setTag(models.get(position));
                }

                // The footer root is forced visible on every bind of this type.
                nationalMoreHolder.rootView.setVisibility(View.VISIBLE);

                nationalMoreHolder.titleTxt.setText(TextUtils.isEmpty(models.get(position).getName()) ? String.format(ResourceUtils.getString(activity, R.string.search_more_after_click), showSearchKeyWords) : ResourceUtils.getString(activity, R.string.box_content_24) + models.get(position).getName());
                // The local and national sub-rows appear only when showSearchKeyWords passes the
                // StringUtils phone check and the activity's search type is "user_search" or
                // "global_search". Each sub-row's text comes from its own format string, filled
                // with showSearchKeyWords.
                if (StringUtils.bonchatJudgePhone(showSearchKeyWords) && ("user_search".equals(activity.getmSearchType()) || "global_search".equals(activity.getmSearchType()))) {
                    nationalMoreHolder.localView.setVisibility(View.VISIBLE);
                    nationalMoreHolder.localTitle.setText(String.format(ResourceUtils.getString(activity, R.string.search_more_after_click_l), showSearchKeyWords));
                    nationalMoreHolder.nationalView.setVisibility(View.VISIBLE);
                    nationalMoreHolder.nationalTitle.setText(String.format(ResourceUtils.getString(activity, R.string.search_more_after_click_n), showSearchKeyWords));
                    if (itemListenerN != null) {
                        nationalMoreHolder.localView.setTag(models.get(position));
                        nationalMoreHolder.localView.setOnClickListener(itemListenerL);
                    }
                    if (itemListenerL != null) {
                        nationalMoreHolder.nationalView.setTag(models.get(position));
                        nationalMoreHolder.nationalView.setOnClickListener(itemListenerN);
                    }
                } else {
                    // Otherwise both sub-rows are hidden, leaving only the title line.
                    nationalMoreHolder.titleTxt.setText(TextUtils.isEmpty(models.get(position).getName()) ? String.format(ResourceUtils.getString(activity, R.string.search_more_after_click), showSearchKeyWords) : ResourceUtils.getString(activity, R.string.box_content_24) + models.get(position).getName());
                    nationalMoreHolder.nationalView.setVisibility(View.GONE);
                    nationalMoreHolder.localView.setVisibility(View.GONE);
                }


                break;
            default:
                break;
        }
        // The same view is returned whether it was just inflated or recycled; only its content has
        // changed.
        return convertView;
    }


    /**
     * Fills the single content line of a message row. Key 4609 is the only key that adds a sender
     * prefix: the you string for the logged-in user, otherwise the sender's display name, or
     * nothing when the sender cannot be found.
     */
    private void setMessageField(TextView messageTxt, MSearchResultModel model, int field) {
        if (model == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String sender = "";
        switch (field) {
            case 4609: {
                String senderName = model.getmSrc();
                if (AppConfigManager.getInstance().getUsername().equals(senderName)) {
                    sender = ResourceUtils.getString(activity, R.string.you);
                } else {
                    // Looks the sender up with both boolean flags false. A null result drops the
                    // prefix instead of showing a raw name.
                    User sendUser = UserManager.getInstance().getUserInfoByName(senderName, false, false);
                    if (sendUser != null)
                        sender = sendUser.getDisplayName();
                    else
                        sender = "";
                }
                break;
            }
        }
        StringBuilder builder = new StringBuilder();
        boolean isAddSpace = false;
        // isAddSpace records that a colon was appended, so the offsets below add one character for
        // it.
        if (!"".equals(sender)) {
            builder.append(sender).append(":");
            isAddSpace = true;
        }
        // When the model groups more than one message, the x_relate_chat_record string formatted
        // with that count replaces the whole line, and the prefix built above is not used.
        if (model.getmMsgCount() > 1) {
            messageTxt.setText(ResourceUtils.getString(activity, R.string.x_relate_chat_record, model.getmMsgCount()));
        } else {
            // Only the "never_burn" destroy mode shows message text. "burn_after_read" shows the
            // prefix followed by a fixed notice instead of the content, and any other mode leaves
            // the line as it was.
            if ("never_burn".equals(model.getmDestroy())) {
                String msgContent = model.getmContentArray().get(field);
                // start is the match index shifted past the prefix. With sender "Ann", content
                // "see you tomorrow at noon" and keyword "tomorrow", the index is 8, so start is
                // 8+3+1 = 12 and end is 20.
                int start = msgContent.toLowerCase().indexOf(searchKeyWords) + sender.length() + (isAddSpace ? 1 : 0);
                int end = start + searchKeyWords.length();
                // Only the tail is cut here, keeping ellipsisLength characters after the match and
                // adding no "..." marker. In the example, 3+20 = 23 is less than 24, so the
                // content is cut to its first 23-3-1 = 19 characters, "see you tomorrow at", and
                // "Ann:see you tomorrow at" gets its span from 12 to 20. Content that is not
                // longer than that is appended whole.
                if (ellipsisLength + end < msgContent.length()) {
                    builder.append(msgContent.substring(
                            0, ellipsisLength + end - sender.length() - (isAddSpace ? 1 : 0)));
                } else
                    builder.append(msgContent);
                SpannableStringBuilder style = new SpannableStringBuilder(builder.toString());
                int color = activity.getResources().getColor(R.color.main_green);
                style.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                messageTxt.setText(style);
            } else if ("burn_after_read".equals(model
                    .getmDestroy())) {
                builder.append(ResourceUtils.getString(activity, R.string.this_is_should_burn_msg));
                messageTxt.setText(builder.toString());
            }
        }
    }


    /**
     * Renders one bot field as "label:snippet" with the keyword highlighted. Keys 5383, 5381 and
     * 5382 take the bot_name, bot_id and bot_des labels; any other key keeps an empty label, so
     * the text starts with a bare colon.
     */
    private void setBotField(TextView messageTxt, BotSearchResultModel m, int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 5383:
                title = ResourceUtils.getString(activity, R.string.bot_name);
                break;
            case 5381:
                title = ResourceUtils.getString(activity, R.string.bot_id);
                break;
            case 5382:
                title = ResourceUtils.getString(activity, R.string.bot_des);
                break;
        }
        // The field value is read by key and must be non-null, because it is lowercased straight
        // away.
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        // abbreviate cuts the value around the first match. The match is then searched again in
        // the shortened text, because a leading "..." shifts its position.
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        // The plus one skips the colon between label and content. With a 4-character label such as
        // "Name", shortened content "...lo world ex..." and keyword "world", the match at 6
        // becomes a span from 11 to 16 in "Name:...lo world ex...".
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        SpannableStringBuilder style;
        style = new SpannableStringBuilder(title + ":" + content);
        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Same rendering as setBotField, but for a StgBotSearchResultModel, with the same three keys
     * and labels.
     */
    private void setStgBotField(TextView messageTxt, StgBotSearchResultModel m, int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 5383:
                title = ResourceUtils.getString(activity, R.string.bot_name);
                break;
            case 5381:
                title = ResourceUtils.getString(activity, R.string.bot_id);
                break;
            case 5382:
                title = ResourceUtils.getString(activity, R.string.bot_des);
                break;
        }
        // Read, abbreviated and searched again exactly as in setBotField; the value must be
        // non-null.
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        SpannableStringBuilder style;
        style = new SpannableStringBuilder(title + ":" + content);
        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Call field labels: 5123 takes mobile_no, 5122 asimid, 5124 nickname. getView uses this only
     * for the second key of a call row; the first key is shown there with the x_call_log suffix.
     */
    private void setCallField(TextView messageTxt, CSearchResultModel m, int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 5123:
                title = ResourceUtils.getString(activity, R.string.mobile_no);
                break;
            case 5122:
                title = ResourceUtils.getString(activity, R.string.asimid);
                break;
            case 5124:
                title = ResourceUtils.getString(activity, R.string.nickname);
                break;
        }
        // The same label, abbreviate and highlight steps as the bot renderer follow.
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        SpannableStringBuilder style;
        style = new SpannableStringBuilder(title + ":" + content);
        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Channel field labels: 5377 channel_id, 5379 channel_intro, 5380 channel_name, 5378
     * channel_org. The shared abbreviate-and-highlight steps follow.
     */
    private void setChannelField(TextView messageTxt, ChannelSearchResultModel m, int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 5377:
                title = ResourceUtils.getString(activity, R.string.channel_id);
                break;
            case 5379:
                title = ResourceUtils.getString(activity, R.string.channel_intro);
                break;
            case 5380:
                title = ResourceUtils.getString(activity, R.string.channel_name);
                break;
            case 5378:
                title = ResourceUtils.getString(activity, R.string.channel_org);
                break;
        }
        // The value must be present for the key passed in, since it is lowercased immediately.
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        SpannableStringBuilder style;
        style = new SpannableStringBuilder(title + ":" + content);
        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Same labels and steps as setChannelField, for a StgChannelSearchResultModel. Remote channel
     * rows only ever pass their first key.
     */
    private void setStgChannelField(TextView messageTxt, StgChannelSearchResultModel m, int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 5377:
                title = ResourceUtils.getString(activity, R.string.channel_id);
                break;
            case 5379:
                title = ResourceUtils.getString(activity, R.string.channel_intro);
                break;
            case 5380:
                title = ResourceUtils.getString(activity, R.string.channel_name);
                break;
            case 5378:
                title = ResourceUtils.getString(activity, R.string.channel_org);
                break;
        }
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        SpannableStringBuilder style;
        style = new SpannableStringBuilder(title + ":" + content);
        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Renders a remote group field. Keys 4353 and 4355 take the usual label, abbreviate and
     * highlight path; key 4354 holds a JSON array of member names, is rendered as a joined list
     * instead, and returns early.
     */
    private void setStgGroupField(TextView messageTxt, StgGSearchResultModel m, int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 4353:
                title = ResourceUtils.getString(activity, R.string.group_akey_id);
                break;
            case 4354:
                String members = ResourceUtils.getString(activity, R.string.include_mem);
                StringBuilder memberBuilder = new StringBuilder();
                memberBuilder.append(members).append(":");
                // The stored value for 4354 must be JSON array text, because fastjson parses it as
                // an array just below.
                String memberList = m.getmContentArray().get(field);

                int color = activity.getResources().getColor(R.color.main_green);
                JSONArray array = JSON.parseArray(memberList);
                // splits holds, for each member, the position of the keyword in the finished text.
                // That position is the builder length before the name plus the name's own match
                // index, found here without lowercasing the name.
                int[] splits = new int[array.size()];

                for (int i = 0; i < array.size(); i++) {
                    // A separator is appended before every name after the first.
                    if (i > 0 && i < array.size()) {
                        memberBuilder.append(ResourceUtils.getString(activity, R.string.splitflag));
                    }
                    String str = array.getString(i);
                    splits[i] = memberBuilder.length() + str.indexOf(searchKeyWords);
                    memberBuilder.append(str);
                }
                SpannableStringBuilder memberStyle = new SpannableStringBuilder(memberBuilder.toString());
                // One span per member, each as long as the keyword, so every member name gets its
                // own highlight.
                for (int s : splits) {
                    memberStyle.setSpan(new ForegroundColorSpan(color), s, s + searchKeyWords.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                messageTxt.setText(memberStyle);
                // Returning here skips the abbreviate path, so member lists are never shortened
                // however long they are.
                return;
            case 4355:
                title = ResourceUtils.getString(activity, R.string.group_description);
                break;
        }
        SpannableStringBuilder style;
        // Non-member fields: abbreviate around the match, then search again for the span inside
        // "label:content".
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        style = new SpannableStringBuilder(title + ":" + content);

        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }


    /**
     * Local-group counterpart of setStgGroupField with the same keys. Here member names are
     * lowercased before searching.
     */
    private void setGroupField(TextView messageTxt, GSearchResultModel m,
                               int field) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 4353:
                title = ResourceUtils.getString(activity, R.string.group_akey_id);
                break;
            case 4355:
                title = ResourceUtils.getString(activity, R.string.group_description);
                break;
            case 4354:
                String members = ResourceUtils.getString(activity, R.string.include_mem);
                StringBuilder memberBuilder = new StringBuilder();
                memberBuilder.append(members).append(":");
                String memberList = m.getmContentArray().get(field);
                int color = activity.getResources().getColor(R.color.main_green);
                // Member list example: if include_mem resolves to a 7-character label, the builder
                // starts at 8 characters including the colon.
                JSONArray array = JSON.parseArray(memberList);
                int[] splits = new int[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    if (i > 0 && i < array.size()) {
                        memberBuilder.append(ResourceUtils.getString(activity, R.string.splitflag));
                    }
                    String str = array.getString(i);
                    // With members ["alan","hal"], keyword "al" and a one-character separator:
                    // alan gives 8+0 = 8 and the builder grows to 12; the separator makes it 13,
                    // and hal gives 13+1 = 14. The spans then cover 8 to 10 and 14 to 16.
                    splits[i] = memberBuilder.length()
                            + str.toLowerCase().indexOf(searchKeyWords);
                    memberBuilder.append(str);
                }
                SpannableStringBuilder memberStyle = new SpannableStringBuilder(
                        memberBuilder.toString());
                for (int s : splits) {
                    memberStyle.setSpan(new ForegroundColorSpan(color), s, s
                                    + searchKeyWords.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                messageTxt.setText(memberStyle);
                // Member lists return without abbreviating, like the remote variant.
                return;
        }
        SpannableStringBuilder style;
        // Labels 4353 and 4355 share the abbreviate-and-highlight tail; any other key keeps an
        // empty label.
        String content = m.getmContentArray().get(field);
        int snippetIndex = content.toLowerCase().indexOf(searchKeyWords);
        content = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), content);
        int start = content.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        style = new SpannableStringBuilder(title + ":" + content);

        int color = activity.getResources().getColor(R.color.main_green);
        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Renders a remote user field as "label:snippet". Key 4101 gets the region label.
     */
    private void setStgUserField(TextView messageTxt, StgUSearchResultModel m, int field) {
        // Unlike setUserField, the phone value is shown only when it is not longer than the
        // keyword. The search term may also be trimmed to its part before a colon before
        // highlighting.
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        String userName = m.getName();
        StringBuilder content = new StringBuilder();
        switch (field) {
            case 4097:
                title = ResourceUtils.getString(activity, R.string.mobile_no);
                break;
            case 4101:
                title = ResourceUtils.getString(activity, R.string.region);
                break;
            case 4099:
                title = ResourceUtils.getString(activity, R.string.nickname);
                break;
            case 4098:
                title = ResourceUtils.getString(activity, R.string.asimid);
                break;
            case 4100:
                title = ResourceUtils.getString(activity, R.string.signature);
                break;
        }

        // The label and colon go in first, so the highlight offset below adds title.length() + 1.
        content.append(title).append(":");
        String contentString = m.getmContentArray().get(field);

        // Phone field: a stored number longer than the keyword is replaced by the hide_phone text,
        // with no highlight. With keyword "13800" and number "13800138000" (11 > 5), the line
        // reads the mobile_no label, a colon and the hide_phone string.
        if (field == 4097) {
            if (m.getmContentArray().get(4097).length() > searchKeyWords.length()) {
                content.append(StringUtils.getStrByResId(R.string.hide_phone));
                messageTxt.setText(content.toString());
                return;
            }
        }

        // When StringUtils.isContainsSplicerName accepts the keyword, only the part before the
        // first ":" is searched, so "bob:s2" highlights "bob".
        String oldSearch = searchKeyWords;
        if (StringUtils.isContainsSplicerName(oldSearch))
            oldSearch = searchKeyWords.split(":")[0];

        // From here on it is the shared abbreviate and re-search path, using the possibly trimmed
        // term and its length for the span.
        int snippetIndex = contentString.toLowerCase().indexOf(oldSearch);
        contentString = abbreviate(snippetIndex,
                snippetIndex + oldSearch.length(), contentString);
        int start = contentString.toLowerCase().indexOf(oldSearch)
                + title.length() + 1;

        int end = start + oldSearch.length();
        content.append(contentString);

        SpannableStringBuilder style = new SpannableStringBuilder(content.toString());
        int color = activity.getResources().getColor(R.color.main_green);

        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);
    }

    /**
     * Renders one local user field and also refreshes the row's org line. Labels: 4097 mobile_no,
     * 4099 nickname, 4098 asimid, 4100 signature, 4101 region.
     */
    private void setUserField(TextView messageTxt, TextView orgTxt,USearchResultModel m, int field,User user) {
        if (m == null) {
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String title = "";
        switch (field) {
            case 4097:
                title = ResourceUtils.getString(activity, R.string.mobile_no);
                break;
            case 4099:
                title = ResourceUtils.getString(activity, R.string.nickname);
                break;
            case 4098:
                title = ResourceUtils.getString(activity, R.string.asimid);
                break;
            case 4100:
                title = ResourceUtils.getString(activity, R.string.signature);
                break;
            case 4101:
                title = ResourceUtils.getString(activity, R.string.region);
                break;
        }
        StringBuilder content = new StringBuilder();
        content.append(title).append(":");
        String contentString;


        // Phone values first go through GardeRexUtils.newShowPhone, together with the country bean
        // AppConfigManager finds for that number. The keyword is then searched in that result
        // rather than in the stored value.
        if (field == 4097) {
            contentString = GardeRexUtils.newShowPhone(m.getmContentArray().get(4097),
                    AppConfigManager.getInstance().getCountryBeanByPhone(m.getmContentArray().get(field)));
        } else {
            contentString = m.getmContentArray().get(field);
        }

        // If the keyword does not occur in the value, indexOf gives -1 and abbreviate leaves the
        // start of the text uncut.
        int snippetIndex = contentString.toLowerCase().indexOf(searchKeyWords);
        contentString = abbreviate(snippetIndex,
                snippetIndex + searchKeyWords.length(), contentString);
        int start = contentString.toLowerCase().indexOf(searchKeyWords)
                + title.length() + 1;
        int end = start + searchKeyWords.length();
        content.append(contentString);

        SpannableStringBuilder style = new SpannableStringBuilder(content.toString());
        int color = activity.getResources().getColor(R.color.main_green);

        style.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        messageTxt.setText(style);

        // The org line depends on the User object, not on the field: an empty org name hides it,
        // otherwise it is shown. It is written on every call, so a row with two fields sets it
        // twice to the same value.
        String orgName = OrgDepartmentManger.getUserSimpleOrgName(user);
        if(TextUtils.isEmpty(orgName)){
            orgTxt.setVisibility(View.GONE);
        }else {
            orgTxt.setText(orgName);
            orgTxt.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Colours only the first occurrence. With text "Alice Smith" and keyword "smith", the
     * lowercased text matches at 6 and the span covers 6 to 11. Without a match the text is still
     * set, plain, so a recycled row loses its old spans.
     */
    private void highlightText(TextView textView, String text) {
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        int index = text.toLowerCase().indexOf(searchKeyWords);
        if (-1 != index) {
            int color = activity.getResources().getColor(R.color.main_green);
            style.setSpan(new ForegroundColorSpan(color), index, index + searchKeyWords.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(style);
    }

    // Shortens the snippet around the match, marking cut ends with "...".
    private String abbreviate(int start, int end, String snippet) {
        // Worked example with ellipsisLength 3: snippet "hello world example" and keyword "world"
        // give start 6 and end 11. Since start > 3, result becomes "..." plus the snippet from
        // index 3, "...lo world example", and end moves to 11-6+3+3 = 11. Then 3+11 = 14 is less
        // than 19, so result becomes its first 14 characters plus "...": "...lo world ex...".
        String result;
        // A match within the first ellipsisLength characters, or no match at all (start -1),
        // leaves the head uncut.
        if (start > ellipsisLength) {
            result = "..." + snippet.substring(start - ellipsisLength);
            // Moves end into the new string's positions: it subtracts the dropped prefix of
            // start-ellipsisLength characters and adds the three characters of "...".
            end = end - start + ellipsisLength + "...".length();
        } else
            result = snippet;
        // The tail is cut only when more than ellipsisLength characters follow the match.
        if (ellipsisLength + end < result.length()) {
            result = result.substring(0, end + ellipsisLength) + "...";
        }
        return result;
    }

    /**
     * Picks the avatar source from the model type. Messages choose by chat type ("group",
     * "single", "channel" or "bot"); any other chat type, or a type not listed, leaves the
     * ImageView unchanged. The method is protected, so subclasses can override it.
     */
    protected void loadAvatar(ImageView avatarImg, SearchResultModel model) {
        if (model == null) {
            Log.w("SearchResultAdapter", " m is null some error happened");
            return;
        }
        int type = model.getType();
        switch (type) {
            case 5: {
                MSearchResultModel mmodel = (MSearchResultModel) model;
                String chatType = mmodel.getmChatType();
                if ("group".equals(chatType))
                    setGroupAvatar(avatarImg,model);
                else if ("single".equals(chatType))
                    setUserModelAvatar(avatarImg,model);
                else if ("channel".equals(chatType)){
                    setChannelAvatar(avatarImg,model);
                }else if ("bot".equals(chatType)){
                    setBotAvatar(avatarImg,model);
                }
                break;
            }
            case 3:
                setGroupAvatar(avatarImg,model);
                break;
            case 19:
                setChannelAvatar(avatarImg,model);
                break;
            // User and call results both go through setUserModelAvatar, which special-cases the
            // logged-in user.
            case 1:
            case 10:
                setUserModelAvatar(avatarImg,model);
                break;
            // Type 13 uses the temporary user store. The remote channel, group and bot cases below
            // use their own temporary lookups in the same way.
            case 13:
                setUserAvatar(avatarImg,model);
                break;
            case 20:
                setStgChannelAvatar(avatarImg, model);
                break;
            case 14:
                setStgGroupAvatar(avatarImg, model);
                break;
            case 24:
                setStgBotAvatar(avatarImg, model);
                break;
            case 23:
                setBotAvatar(avatarImg, model);
                break;
            default:
                break;
        }
    }

    /**
     * Looks the group up by simple name in GroupManager. When it is missing, the default group
     * drawable is set directly, so a recycled row does not keep another group's picture.
     */
    private void setGroupAvatar(ImageView avatarImg, SearchResultModel model) {
        Group group = GroupManager.getInstance().getGroupBySimpleName(model.getName());
        if (group == null) {
            Log.w("SearchResultAdapter", "group is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_group);
            return;
        }
        GlideImageManager.getInstance().displayGroupAvatar(group, avatarImg);
    }

    /**
     * Remote group avatar from GroupManager's temporary groups, with the same fallback drawable.
     */
    private void setStgGroupAvatar(ImageView avatarImg, SearchResultModel model) {
        Group group = GroupManager.getInstance().getOneGroupFromTempGroup(model.getName());
        if (group == null) {
            Log.w("SearchResultAdapter", "stg group is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_group);
            return;
        }
        GlideImageManager.getInstance().displayGroupAvatar(group, avatarImg);
    }

    /**
     * Remote bot avatar from BotManager's temporary bots; a missing bot gets ic_default_bot.
     */
    private void setStgBotAvatar(ImageView avatarImg, SearchResultModel model) {
        AKBot bot = BotManager.getSingleton().getTempBotByName(model.getName());
        if (bot == null) {
            Log.w("SearchResultAdapter", "stg bot is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_bot);
            return;
        }
        // The third argument is ai_bot_head for custom bots and ic_default_bot for all others.
        GlideImageManager.getInstance().displayBot(bot.avatarKey, avatarImg, bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
    }

    /**
     * Local bot avatar through getBotByName, with the same drawable choice as the remote variant.
     */
    private void setBotAvatar(ImageView avatarImg, SearchResultModel model) {
        AKBot bot = BotManager.getSingleton().getBotByName(model.getName());
        if (bot == null) {
            Log.w("SearchResultAdapter", "channel is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_bot);
            return;
        }
        GlideImageManager.getInstance().displayBot(bot.avatarKey, avatarImg, bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
    }

    /**
     * Local channel avatar loaded by avatar key; a missing channel gets ic_default_channel.
     */
    private void setChannelAvatar(ImageView avatarImg, SearchResultModel model) {
        AKChannel channel = ChannelManager.getSingleton().getChannelByName(model.getName());
        if (channel == null) {
            Log.w("SearchResultAdapter", "channel is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_channel);
            return;
        }
        GlideImageManager.getInstance().displayChannel(channel.avatarKey, avatarImg);
    }

    /**
     * Remote channel avatar from ChannelManager's temporary channels, with the same fallback.
     */
    private void setStgChannelAvatar(ImageView avatarImg, SearchResultModel model) {
        AKChannel channel = ChannelManager.getSingleton().getTempChannelByName(model.getName());
        if (channel == null) {
            Log.w("SearchResultAdapter", "stg channel is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_channel);
            return;
        }
        GlideImageManager.getInstance().displayChannel(channel.avatarKey, avatarImg);
    }

    /**
     * The logged-in user is read through getUserMe instead of the by-name lookup; anyone else
     * through getUserInfoByName with both flags false. A null user gets ic_default_male.
     */
    private void setUserModelAvatar(ImageView avatarImg,SearchResultModel model) {
        User user = null;
        String userName = model.getName();
        if (AppConfigManager.getInstance().getUsername().equals(userName))
            user = UserManager.getInstance().getUserMe();
        else
            user = UserManager.getInstance().getUserInfoByName(model.getName(),false,false);
        if(user == null){
            Log.w("SearchResultAdapter", "user is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_male);
            return;
        }
        GlideImageManager.getInstance().displayUserAvatar(user, avatarImg);
    }

    /**
     * Remote user avatar from UserManager's temporary users, with the same fallback as local
     * users.
     */
    private void setUserAvatar(ImageView avatarImg, SearchResultModel model) {
        User user = UserManager.getInstance().getOneTempUser(model.getName());
        if (user == null) {
            Log.w("SearchResultAdapter", " stg user is null some error happened");
            avatarImg.setImageResource(R.drawable.ic_default_male);
            return;
        }
        GlideImageManager.getInstance().displayUserAvatar(user,avatarImg);
    }

    /**
     * Swaps in the new list by reference and rebinds the visible rows. A null list is ignored and
     * the old results stay on screen.
     */
    public void refreshList(List<SearchResultModel> list) {
        if (list != null) {
            models = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first entry equal to model under List.remove(Object). It rebinds only if
     * something was removed, and the return value tells the caller which happened.
     */
    public boolean removeAResult(SearchResultModel model) {
        if (model == null) {
            Log.w("SearchResultAdapter", "result is null remove failed");
            return false;
        }
        boolean isDeleted = models.remove(model);
        if (isDeleted)
            notifyDataSetChanged();
        return isDeleted;
    }

    /**
     * The setters only store the listener. Rows already bound keep the previous one until they are
     * bound again, for example after refreshList.
     */
    public void setmAddUserListener(View.OnClickListener l) {
        addUserListener = l;
    }

    /**
     * Used only on the phone branch of type 17 rows.
     */
    public void setmItemListenerN(View.OnClickListener itemListenerN) {
        this.itemListenerN = itemListenerN;
    }

    public void setmItemListenerL(View.OnClickListener itemListenerL) {
        this.itemListenerL = itemListenerL;
    }

    /**
     * Handler for whole-row taps; the tapped view's tag is the SearchResultModel of that row.
     */
    public void setmItemListener(View.OnClickListener l) {
        itemListener = l;
    }

    /**
     * Used by the follow button of type 20 rows.
     */
    public void setmFollowChannelListener(View.OnClickListener l) {
        this.followChannelListener = l;
    }

    /**
     * Used by the follow button of type 24 rows.
     */
    public void setFollowBotListener(View.OnClickListener l) {
        this.followBotListener = l;
    }

    /**
     * Views of a type 1 row. orgTxt is the one view no other holder of the shared layout keeps.
     */
    class UserHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
        private TextView orgTxt;
    }
    /**
     * Footer views of type 2 rows.
     */
    class UserMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Views of a type 5 row; contentTxt is filled by setMessageField.
     */
    class MessageHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView contentTxt;
    }


    /**
     * Views of a type 3 row in the shared u_g layout.
     */
    class GroupHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
    }

    /**
     * Footer views of type 4 rows.
     */
    class GroupMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Views of a type 10 row. detailTxt and secondTxt swap roles when two keys are present.
     */
    class CallHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
    }

    /**
     * Footer views of type 11 rows.
     */
    class CallMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }


    /**
     * Views of a type 19 row.
     */
    class ChannelHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
    }

    /**
     * Footer views of type 21 rows.
     */
    class ChannelMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Views of a type 23 row.
     */
    class BotHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
    }

    /**
     * Views of a type 12 header row, which has no clickable root.
     */
    class TitleHolder {
        private TextView titleTxt;
    }

    /**
     * Footer views of type 6 rows.
     */
    class MoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Footer views of type 15 rows.
     */
    class ClientMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Views of a type 13 row. thirdTxt is always hidden, and serverIdTxt shows the part of the
     * name after "#".
     */
    class RemoteUserHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
        private TextView thirdTxt;
        private TextView serverIdTxt;
        private Button opBtn;
    }

    /**
     * Footer views of type 18 rows.
     */
    class ContactMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Views of a type 14 row; opBtn always reads request_join.
     */
    class RemoteGroupHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
        private Button opBtn;
    }

    /**
     * Views of a type 20 row; opBtn always reads follow_channel.
     */
    class RemoteChannelHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
        private Button opBtn;
    }

    /**
     * Views of a type 24 row; opBtn always reads follow_bot.
     */
    class RemoteBotHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView nameTxt;
        private TextView detailTxt;
        private TextView secondTxt;
        private Button opBtn;
    }

    /**
     * Footer views of type 16 rows.
     */
    class MediaMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Footer views of type 22 rows.
     */
    class AppMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Footer views of type 25 rows.
     */
    class BotMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Views of a type 17 footer, with optional local and national sub-rows.
     */
    class NationalMoreHolder {
        private View rootView;
        private TextView titleTxt;
        private View nationalView;
        private TextView nationalTitle;
        private View localView;
        private TextView localTitle;
    }

    /**
     * Sets the text sought by every highlight. Pass it in lowercase, because fields are lowercased
     * before searching, and rebind the rows for it to take effect.
     */
    public void setmSearchKeyWords(String filterStr) {
        this.searchKeyWords = filterStr;
    }

    /**
     * Sets the user-visible search text used only by type 17 rows.
     */
    public void setmShowSearchKeyWords(String content) {
        this.showSearchKeyWords = content;
    }

    /**
     * Join button handler for type 14 rows, read at bind time.
     */
    public void setmJoinGroupListener(View.OnClickListener l) {
        this.joinGroupListener = l;
    }
}

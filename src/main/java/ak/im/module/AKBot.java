package ak.im.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;

/**
 * A bot account that users can chat with, with its profile and menu.
 */
public class AKBot extends ServiceAccount {
    public String botID;
    public boolean isCustom;
    public JSONArray menu;
    private String sortLetters;
    private boolean enable;

    public String getSortLetters() {
        return sortLetters;
    }

    public boolean isEnable() {
        return enable;
    }

    /** The bot menu read from its JSON form; a null array gives an empty list. */
    public static List<BotMenu> getBotMenuList(JSONArray menuData) {
        List<BotMenu> list = new ArrayList<>();
        if (menuData == null) {
            return list;
        }
        for (int i = 0; i < menuData.size(); i++) {
            JSONObject o = menuData.getJSONObject(i);
            BotMenu menu = new BotMenu();
            menu.name = o.getString("name");
            menu.type = o.getIntValue("type");
            menu.content = o.getString("content");
            list.add(menu);
        }
        return list;
    }

    /** One entry of a bot menu: type 0 opens content as a link, type 1 sends content as text. */
    public static class BotMenu {
        public String name;
        public int type;
        public String content;
    }
}

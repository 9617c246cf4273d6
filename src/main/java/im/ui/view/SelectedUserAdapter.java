package im.ui.view;

import ak.im.module.Group;
import ak.im.module.User;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets chosen so far (users, groups), shown as a strip of avatars under a picker. The
 * list is held, not copied: it is the shared selection list, so picks made elsewhere show once
 * the adapter is notified. A tile's avatar_img view is tagged with its target.
 */
public class SelectedUserAdapter extends BaseAdapter {
    private final Context context;
    private List<Object> mTargets;

    @SuppressWarnings("unchecked")
    public SelectedUserAdapter(Context context, List<?> targets) {
        this.context = context;
        this.mTargets = targets == null ? new ArrayList<>() : (List<Object>) targets;
    }

    @SuppressWarnings("unchecked")
    public void setmTargets(List<?> targets) {
        this.mTargets = targets == null ? new ArrayList<>() : (List<Object>) targets;
    }

    /** The JIDs of the chosen targets: users, groups (their room JIDs) and those given as JIDs. */
    public ArrayList<String> getSelectedJids() {
        ArrayList<String> jids = new ArrayList<>();
        for (Object target : mTargets) {
            if (target instanceof String) {
                jids.add((String) target);
            } else if (target instanceof User) {
                jids.add(((User) target).getJID());
            } else if (target instanceof Group) {
                jids.add(((Group) target).getName());
            }
        }
        return jids;
    }

    public void clear() {
        mTargets.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object target) {
        return mTargets.contains(target);
    }

    public void remove(Object target) {
        if (mTargets.remove(target)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mTargets.size();
    }

    @Override
    public Object getItem(int position) {
        return mTargets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_selected_user_item, parent, false);
        }
        ImageView avatar = convertView.findViewById(app.im.R.id.avatar_img);
        avatar.setTag(getItem(position));
        return convertView;
    }
}

package im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The picture (and video) grid of the image picker. Entries are file names inside dir, or full
 * paths when dir is null. A tap on a cell chooses or unchooses it, up to maxSelectCount, and
 * posts an Event so the screen updates its counts. Videos are marked.
 */
public class ImageGridAdapter extends BaseAdapter {
    /** Posted on the EventBus whenever the choice changes. */
    public static class Event {
    }

    private final Context context;
    private final int layoutId;
    private final int maxSelectCount;
    private List<String> paths;
    private String dir;
    private boolean mixed;
    private Map<String, ?> videoInfoMap;
    private final ArrayList<String> selectedImagePathList = new ArrayList<>();

    public ImageGridAdapter(Context context, List<String> paths, int layoutId, String dir, boolean mixed, int maxSelectCount) {
        this(context, paths, layoutId, dir, mixed, maxSelectCount, null);
    }

    /**
     * layoutId: a cell layout with grid_item_image, grid_item_select and grid_item_video.
     * mixed: whether the entries are recent pictures and videos together; videoInfoMap: the
     * videos among them, by path.
     */
    public ImageGridAdapter(Context context, List<String> paths, int layoutId, String dir, boolean mixed,
                            int maxSelectCount, Map<String, ?> videoInfoMap) {
        this.context = context;
        this.paths = paths;
        this.layoutId = layoutId;
        this.dir = dir;
        this.mixed = mixed;
        this.maxSelectCount = maxSelectCount;
        this.videoInfoMap = videoInfoMap;
    }

    /** Shows another folder (or the recent entries); the choice is kept. */
    public void refreshData(String dir, List<String> paths, boolean mixed, Map<String, ?> videoInfoMap) {
        this.dir = dir;
        this.paths = paths;
        this.mixed = mixed;
        this.videoInfoMap = videoInfoMap;
        notifyDataSetChanged();
    }

    /** The full paths chosen, in the order they were chosen. */
    public ArrayList<String> getSelectedImagePathList() {
        return selectedImagePathList;
    }

    /** Replaces the choice (as returned by the preview screen). */
    public void setSelectedImage(List<String> selected) {
        selectedImagePathList.clear();
        if (selected != null) {
            selectedImagePathList.addAll(selected);
        }
    }

    private String fullPath(int position) {
        String entry = paths.get(position);
        return dir == null ? entry : dir + File.separator + entry;
    }

    private boolean isVideo(String path) {
        if (videoInfoMap != null && videoInfoMap.containsKey(path)) {
            return true;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return mixed && (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov"));
    }

    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public String getItem(int position) {
        return fullPath(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        String path = fullPath(position);
        ImageView image = convertView.findViewById(app.im.R.id.grid_item_image);
        ImageView select = convertView.findViewById(app.im.R.id.grid_item_select);
        View video = convertView.findViewById(app.im.R.id.grid_item_video);
        Glide.with(context).load(new File(path)).centerCrop().into(image);
        video.setVisibility(isVideo(path) ? View.VISIBLE : View.GONE);
        boolean chosen = selectedImagePathList.contains(path);
        select.setImageResource(chosen ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        image.setAlpha(chosen ? 0.6f : 1f);
        convertView.setOnClickListener(v -> toggle(path));
        return convertView;
    }

    private void toggle(String path) {
        if (!selectedImagePathList.remove(path)) {
            if (selectedImagePathList.size() >= maxSelectCount) {
                Toast.makeText(context, context.getString(app.im.R.string.views_image_select_max, maxSelectCount),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            selectedImagePathList.add(path);
        }
        notifyDataSetChanged();
        EventBus.getDefault().post(new Event());
    }
}

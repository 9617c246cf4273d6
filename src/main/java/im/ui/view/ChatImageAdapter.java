package im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * Grid cells of the images of a chat; each cell shows one image path or URI, cropped to fill.
 */
public class ChatImageAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutId;
    private List<String> mDatas;

    /** layoutId: a cell layout holding an ImageView with the id chat_grid_image. */
    public ChatImageAdapter(Context context, List<String> datas, int layoutId) {
        this.context = context;
        this.mDatas = datas;
        this.layoutId = layoutId;
    }

    public void setmDatas(List<String> datas) {
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public String getItem(int position) {
        return mDatas.get(position);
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
        ImageView image = convertView.findViewById(app.im.R.id.chat_grid_image);
        String uri = getItem(position);
        // A plain path is loaded as a file; anything with a scheme (content:, file:, http:) as is.
        Object model = uri != null && uri.startsWith("/") ? new File(uri) : uri;
        Glide.with(context).load(model).centerCrop().into(image);
        return convertView;
    }
}

/*
 * Wraps a caller-supplied content view in a focusable PopupWindow and fills the ListView inside it
 * through an inner adapter. That adapter reads the outer folder list directly and does not copy
 * it. A row tap looks up the folder at the tapped position in the same list and passes it to the
 * listener set through setOnImageDirSelected, if there is one.
 */
package im.ui.view;

import ak.im.module.ImageFolder;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * Popup that lists the image folders of the device (first image, name and image count); a tap
 * reports the folder to the OnImageDirSelectedListener.
 */
public class ImageFolderPopup extends PopupWindow {
    /** Told which folder the user picked. */
    public interface OnImageDirSelectedListener {
        void selected(ImageFolder folder);
    }

    private final List<ImageFolder> folders;
    private OnImageDirSelectedListener listener;

    /** contentView must hold a ListView with the id popup_list_dir. */
    public ImageFolderPopup(int width, int height, List<ImageFolder> folders, View contentView) {
        // Passes true for focusable. A non-null transparent background together with outside touch
        // lets a tap outside the popup dismiss it.
        super(contentView, width, height, true);
        this.folders = folders;
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        ListView listView = contentView.findViewById(app.im.R.id.popup_list_dir);
        FolderAdapter adapter = new FolderAdapter(contentView.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // With no listener set, taps do nothing. No headers are added here, so the ListView
            // position is the index into folders.
            if (listener != null) {
                listener.selected(folders.get(position));
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelectedListener listener) {
        this.listener = listener;
    }

    private final class FolderAdapter extends BaseAdapter {
        private final Context context;

        FolderAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null folder list shows as empty instead of throwing. The click handler and getItem
            // are only reached when rows exist.
            return folders == null ? 0 : folders.size();
        }

        @Override
        public ImageFolder getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_image_folder_item, parent, false);
            }
            ImageFolder folder = getItem(position);
            ImageView cover = convertView.findViewById(app.im.R.id.views_folder_cover);
            TextView name = convertView.findViewById(app.im.R.id.views_folder_name);
            TextView count = convertView.findViewById(app.im.R.id.views_folder_count);
            name.setText(folder.getName());
            // The folder's image count is formatted into the count string resource.
            count.setText(context.getString(app.im.R.string.views_folder_count, folder.getCount()));
            // A folder with no first image has its cover cleared, so a recycled row does not keep
            // another folder's picture.
            if (folder.getFirstImagePath() != null) {
                Glide.with(context).load(new File(folder.getFirstImagePath())).centerCrop().into(cover);
            } else {
                cover.setImageDrawable(null);
            }
            return convertView;
        }
    }
}

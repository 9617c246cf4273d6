/*
 * Builds a full-screen pager over a chat's images from the message ids in the intent, and keeps it
 * in step with a grid screen. onCreate resolves each id through either the unstable-chat store or
 * the temporary message cache, drops ids that resolve to nothing, finds the starting page, and
 * finishes at once if no image is left. The grid button hands the images' source URIs, in page
 * order, to ChatImageGridViewActivity. An ImagePositionEvent delivered on the main thread moves
 * the pager. Event-bus registration in onCreate is paired with unregistration in onDestroy.
 */
package ak.im.ui.activity;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import app.event.ImagePositionEvent;
import im.ui.view.PhotoPreview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pages through the images of a chat. "message.im.key" lists their unique ids, the message under
 * "message.im.key.count" is the one shown first, and "unstable_chat" says where they are stored.
 * "Images" shows them all in a grid, and the one picked there is paged to.
 */
public class ChatImagePreviewActivity extends ActivitySupport {
    /**
     * The pager's positions index into this list, and openGrid builds its URI list in the same
     * order, so a position means the same image on both screens.
     */
    private final List<ChatMessage> images = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean unstable = getIntent().getBooleanExtra("unstable_chat", false);
        ArrayList<String> ids = getIntent().getStringArrayListExtra("message.im.key");
        ChatMessage first = getIntent().getParcelableExtra("message.im.key.count");
        if (ids != null) {
            for (String id : ids) {
                ChatMessage m = unstable ? UnstableChatManager.getIntance().getUnstableMessage(id)
                        : MessageManager.getTmpMsg(id);
                if (m != null) images.add(m);
            }
        }
        // Worked example: ids [a, b, c] all resolve and the first message is b, so start is 1. If
        // the first message is d, which is not among them, d is appended and start is 3. With no
        // first message the pager opens on page 0.
        int start = 0;
        if (first != null) {
            start = -1;
            // The loop doesn't stop at a match, so if the same id appears twice the last matching
            // position wins.
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getUniqueId().equals(first.getUniqueId())) start = i;
            }
            if (start < 0) {
                images.add(first);
                start = images.size() - 1;
            }
        }
        // This check comes after the fallback append, so a first message alone still opens the
        // screen. With no resolved ids and no first message, the screen closes before any view is
        // built.
        if (images.isEmpty()) {
            finish();
            return;
        }
        pager = new ViewPager(this);
        pager.setId(app.im.R.id.chat_image_pager);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagesAdapter());
        pager.setCurrentItem(start);
        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        TextView grid = new TextView(this);
        grid.setId(app.im.R.id.chat_image_grid);
        grid.setText(app.im.R.string.lbl_images);
        grid.setTextColor(Color.WHITE);
        grid.setPadding(32, 32, 32, 32);
        grid.setOnClickListener(v -> openGrid());
        root.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        EventBusUtils.register(this);
    }

    private void openGrid() {
        ArrayList<String> uris = new ArrayList<>();
        for (ChatMessage m : images) {
            // A message without an attachment gets an empty string, so the grid list keeps exactly
            // one entry per page.
            uris.add(m.getAttachment() == null ? "" : m.getAttachment().getSrcUri());
        }
        startActivity(new Intent(this, ChatImageGridViewActivity.class).putStringArrayListExtra("imageuri", uris));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ImagePositionEvent event) {
        pager.setCurrentItem(event.getPosition());
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /** One page per image, zoomable, fetched from the file store when it is not here; a tap closes the screen. */
    private class ImagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The list is complete before the adapter is set and never changes afterwards, so the
            // pager needs no change notifications.
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is the PhotoPreview view that instantiateItem returns, so
            // identity is the whole test.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ChatMessage m = images.get(position);
            PhotoPreview page = new PhotoPreview(ChatImagePreviewActivity.this, m, null);
            Attachment a = m.getAttachment();
            // A source path that passes checkPathValid is shown directly from the file. Anything
            // else, including a missing attachment, asks the preview to load the original image
            // for the message.
            if (a != null && FileUtil.checkPathValid(a.getSrcUri())) {
                page.displayImageByPath(a.getSrcUri());
            } else {
                page.loadOriginImage(m);
            }
            page.setOnClickListener(v -> finish());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            ((PhotoPreview) object).onDestroy();
            container.removeView((View) object);
        }
    }
}

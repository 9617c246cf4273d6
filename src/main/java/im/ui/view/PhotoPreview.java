/*
 * Shows one chat image in an inflated layout that holds a PhotoView, a loading bar and a percent
 * label. Callers first set chatMessage and chatKey through the three-argument constructor or
 * initData. They then call displayImageByPath with a local file, or loadOriginImage to download
 * the original on an IO thread and show it on the main thread. GIFs load into the PhotoView
 * through Glide. Most other formats swap the PhotoView for a SubsamplingScaleImageView at the same
 * spot, which gets the saved click listeners. onDestroy drops subscriptions and deletes temp
 * copies made from vault files.
 */
package im.ui.view;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import rx.RxObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PhotoPreview extends LinearLayout {
    /**
     * Package-private so ImageLoadListener can read the message id when a load fails.
     */
    ChatMessage chatMessage;
    public PhotoView photoView;
    private ProgressBar loadingBar;
    /**
     * Temp copies made from vault paths in displayImageByPath; onDestroy deletes them.
     */
    private ArrayList tempFiles = new ArrayList();
    /**
     * Click listeners are kept so they can be applied again to the view that replaces photoView.
     */
    private View.OnLongClickListener longClickListener;
    private String chatKey;
    private View.OnClickListener clickListener;
    /**
     * Created only by the three-argument constructor and initData; loadOriginImage needs it,
     * because its observer adds the subscription here.
     */
    private CompositeDisposable disposables;
    private TextView percentText;

    public PhotoPreview(Context context) {
        this(context, null);
    }

    public PhotoPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoPreview(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_photopreview, this, true);
        loadingBar = findViewById(R.id.pb_loading_vpp);
        percentText = findViewById(R.id.precent_text);
        photoView = findViewById(R.id.iv_content_img);
    }

    public PhotoPreview(Context context, ChatMessage chatMessage, String chatKey){
        this(context, null);
        this.chatMessage = chatMessage;
        this.chatKey = chatKey;
        disposables = new CompositeDisposable();
    }

    /**
     * SubsamplingScaleImageView 大图显示
     * @param uri 显示图片源
     * @param path 加载失败时删除的文件路径
     */
    private void showSubsampledImage(String uri, String path) {
        // BMP files go through Glide into photoView and skip the view swap.
        if (ImageUtil.isBmp(uri)){
            GlideImageManager.getInstance()
                    .displayImage(uri, R.drawable.pictures_no, photoView);
            return;
        }

        // The cast assumes photoView sits in a FrameLayout, and the index keeps the new view in
        // the same slot.
        FrameLayout viewParent = (FrameLayout) this.photoView.getParent();
        int viewIndex = viewParent.indexOfChild(photoView);
        SubsamplingScaleImageView longImageView = new SubsamplingScaleImageView(getContext());
        ImageUtil.configScaledImageView(longImageView);

        // 长图从起始位置显示
        if (TextUtils.isEmpty(chatKey) && chatMessage != null && chatMessage.getAttachment() != null) {
            int width = chatMessage.getAttachment().getWidthPx();
            int height = chatMessage.getAttachment().getHeightPx();
            if (AKApplication.getTopActivity() != null) {
                double ratio = ak.im.utils.ScreenUtil.getRatioPixel(AKApplication.getTopActivity());
                int screenHeight = ak.im.utils.ScreenUtil.getHeightPixels(AKApplication.getTopActivity());
                if (width != 0 && (double) width / height < ratio && height >= screenHeight) {
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                }
            } else {
                if (width != 0 && height / width > 2) {
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                }
            }
        } else if (chatMessage == null && TextUtils.isEmpty(chatKey)) {
            longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
        }
        // Listeners come from the fields as they are now, so a listener set after this point
        // reaches only the removed photoView.
        viewParent.removeView(this.photoView);
        viewParent.addView(longImageView, viewIndex);
        longImageView.setOnClickListener(clickListener);
        longImageView.setOnLongClickListener(longClickListener);
        longImageView.setLayoutParams(photoView.getLayoutParams());

        // The listener gets the stored path, which is deleted if loading fails.
        longImageView.setOnImageEventListener(new ImageLoadListener(this, path));
        longImageView.setImage(ImageSource.uri(uri));
    }

    /**
     * Vault files are shown from a temp copy, and requireNonNull throws if the copy is null. The
     * copy is what gets displayed, while the original path goes to the error listener.
     */
    public void displayImageByPath(String path) {
        loadingBar.setVisibility(View.GONE);
        String filePath = path;
        if (FileUtil.isVaultPath(path)) {
            File file = FileUtil.copyVaultFileToTemp(path);
            Objects.requireNonNull(file);
            filePath = file.getPath();
            tempFiles.add(filePath);
        }
        if (ImageUtil.isGifImage(filePath)) {
            GlideImageManager.getInstance().displayImage(filePath, R.drawable.pictures_no, photoView);
        } else {
            String finalPath = filePath;
            String finalStoredPath = path;
            // The swap is queued on the view's message queue instead of running now.
            post(() -> showSubsampledImage(finalPath, finalStoredPath));
        }
    }

    /**
     * Kept so onDestroy can dispose it, along with the disposables.
     */
    private RxObserver<String> originImageObserver;

    public void initData(ChatMessage chatMessage, String chatKey) {
        this.chatMessage = chatMessage;
        this.chatKey = chatKey;
        disposables = new CompositeDisposable();
    }

    public void loadOriginImage(ChatMessage chatMessage) {
        // downloadGifBitmapWithRX emits the local path of the downloaded original, which onNext
        // shows.
        originImageObserver = new RxObserver<String>() {
            @Override
            public void onComplete() {
                super.onComplete();
                loadingBar.setVisibility(View.GONE);
                percentText.setVisibility(View.GONE);
            }

            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                disposables.add(d);
            }

            @Override
            public void onNext(String path) {
                Log.i("PhotoPreview", "load origin image from " + path);
                loadingBar.setVisibility(View.GONE);
                // If the message is in the reference-message map, its attachment now points to the
                // downloaded file, and the reference copies are updated in one batch.
                HashMap refMsgMap = MessageManager.getInstance().getRefMsgMap();
                if (refMsgMap.containsKey(chatMessage.getUniqueId()) && chatMessage.getAttachment() != null) {
                    chatMessage.getAttachment().setSrcUri(path);
                    refMsgMap.put(chatMessage.getUniqueId(), chatMessage);
                    MessageManager.getInstance().batchUpdateRefMessages(chatMessage);
                }

                // A GIF is recorded in Glide's cached-path table under the message id. It is then
                // loaded with full disk caching, and its error drawable is decoded from the same
                // file.
                if (ImageUtil.isGifImage(path)) {
                    RequestOptions options = new RequestOptions();
                    GlideImageManager.getInstance()
                            .addCachedPath(chatMessage.getUniqueId(), false, path);
                    options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                    options.error(ImageUtil.bitmapToDrawable(FileUtil.readBitmapFromLocalFile(path)));
                    Glide.with(getContext())
                            .load(path).apply(options).into(photoView);
                    percentText.setVisibility(View.GONE);
                } else {
                    Log.i("PhotoPreview", "start load image not gif image:" + path);
                    // Non-GIF files reuse the local display path, which may swap in the subsampled
                    // view.
                    displayImageByPath(path);
                }
            }
        };
        GlideImageManager.getInstance().downloadGifBitmapWithRX(chatMessage, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(originImageObserver);
    }

    public void onDestroy() {
        if (disposables != null) {
            disposables.clear();
        }
        if (originImageObserver != null) {
            originImageObserver.dispose();
        }
        // The raw list holds only String paths added in displayImageByPath.
        for (String path: (ArrayList<String>)tempFiles) {
            FileUtil.deleteFile(path);
        }
    }

    /**
     * The listener goes to photoView, not to this layout, and is stored for a later replacement
     * view.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        photoView.setOnClickListener(l);
        this.clickListener = l;
    }

    @Override
    public void setOnLongClickListener(@Nullable View.OnLongClickListener l) {
        photoView.setOnLongClickListener(l);
        this.longClickListener = l;
    }
}

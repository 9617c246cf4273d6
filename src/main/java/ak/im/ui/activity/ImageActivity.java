/*
 * Shows one image full screen on a black background and closes when the image is tapped. onCreate
 * builds the layout in code and creates the PhotoView, which init then fills from the intent's
 * "image_uri" extra. Paths typed "file" go straight to Glide. Other values are first tried as
 * Base64 bitmap data, then loaded as an http(s) address or a download key. Closing plays no
 * transition animation.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.RequestOptions;

import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageActivity extends SwipeBackActivity {
    private PhotoView photoView;

    /**
     * Any tap on the photo closes the screen; the tap coordinates are not used.
     */
    private void onPhotoTap(ImageView view, float click_x ,float click_y) {
        finish();

    }

    /**
     * Glide skips the memory cache and keeps only the fetched source data in its disk cache; the
     * width argument is not read here.
     */
    private void loadImage(String url, int width) {
        Glide.with(ContextBroadcaster.get())
                .load(url)
                .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(photoView);
    }

    private void init(){
        String  image_path = getIntent().getStringExtra("image_uri");
        String image_type = getIntent().getStringExtra("image_type");
        Log.d("ImageActivity", "get image path:"+image_path);
        // Anything not marked "file", including a missing type, is first decoded as Base64; only a
        // null result falls through to URL handling.
        if(!"file".equals(image_type)){
            Bitmap decodeFileData=GardeRexUtils.getBitmapByBase64Data(image_path);
            if(decodeFileData!=null){
                photoView.setImageBitmap(decodeFileData);
            }else {
                String url_temp="";
                boolean isup=(!TextUtils.isEmpty(image_path)&&image_path.startsWith("http://"));
                boolean ishttp=(!TextUtils.isEmpty(image_path)&&image_path.startsWith("https://"));
                if(!isup&&!ishttp){
                    // not a web address, treat it as a download key
                    url_temp=FileUtil.getDownloadUrlByKey(image_path);
                }else{
                    url_temp=image_path;
                }

                loadImage(url_temp,0);
            }

        } else {
            loadImage(image_path, 0);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the screen disappear without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        doNotRefreshTitle = true;
        // The window feature and full-screen request come before super.onCreate and
        // setContentView, because Android throws if a window feature is requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreen();
        super.onCreate(savedInstanceState);
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setBackgroundColor(getResources().getColor(R.color.black));
        photoView = new PhotoView(this);
        photoView.setLayoutParams(lp);
        photoView.setOnPhotoTapListener((view, click_x, click_y) -> onPhotoTap(view, click_x, click_y));
        layout.addView(photoView);
        setContentView(layout);
        // init runs last because it writes into photoView, which must already exist.
        init();
    }
}

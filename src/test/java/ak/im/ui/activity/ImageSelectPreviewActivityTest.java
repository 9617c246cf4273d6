/*
 * Exercises ImageSelectPreviewActivity with one picture that is written into the app's files
 * directory and passed as a one-item "photodata" list. The first test checks that the pager holds
 * one page and that send is enabled. It then checks that sending finishes the activity with
 * RESULT_OK and a non-empty file path under "imageUrl". The second test writes a tall picture and
 * checks that its page ends in a SubsamplingScaleImageView that can zoom.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.im.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import im.ui.view.PhotoPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** The picked image is previewed and handed back to be sent. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectPreviewActivityTest {


    @Test
    public void thePreviewedImageIsSent() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "view.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As the image picker opens it for the picked image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectPreviewActivity.class);
        intent.putStringArrayListExtra("photodata", new ArrayList<>(Collections.singletonList(image.getPath())));
        // With "is_original" false, the sent path is later checked only for pointing at a
        // non-empty file, not for being the same path as the input, so a resized copy also passes.
        intent.putExtra("is_original", false);
        ImageSelectPreviewActivity activity = Robolectric.buildActivity(ImageSelectPreviewActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager_image_seleted);
        assertEquals(1, pager.getAdapter().getCount());
        // One adapter item together with one attached child shows that the page was built during
        // setup, not only counted.
        assertEquals(1, pager.getChildCount());
        assertTrue(activity.findViewById(R.id.sendBtn).isEnabled());

        activity.findViewById(R.id.sendBtn).performClick();
        // The send click is not asserted on at once; the test waits with waitFor until the
        // activity reports that it is finishing.
        assertTrue(waitFor(activity::isFinishing));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<String> sent = shadow.getResultIntent().getStringArrayListExtra("imageUrl");
        assertEquals(1, sent.size());
        assertTrue(new File(sent.get(0)).length() > 0);
    }

    /** A picture taller than the screen shows in the app's photo preview, which hands it to the zoomable view. */
    @Test
    public void aLongPictureIsShownZoomable() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The 60 by 600 bitmap is ten times taller than it is wide, which is the long shape
            // this test expects to end up in the zoomable view.
            Bitmap.createBitmap(60, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectPreviewActivity.class);
        intent.putStringArrayListExtra("photodata", new ArrayList<>(Collections.singletonList(image.getPath())));
        ImageSelectPreviewActivity activity = Robolectric.buildActivity(ImageSelectPreviewActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager_image_seleted);
        PhotoPreview page = (PhotoPreview) pager.getChildAt(0);
        // Draining the main looper lets any work posted to it run before the page's children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The zoomable view sits two levels down: first the page's first child, then that group's
        // first child.
        SubsamplingScaleImageView shown = (SubsamplingScaleImageView) ((ViewGroup) ((ViewGroup) page.getChildAt(0))).getChildAt(0);
        assertTrue(shown.isZoomEnabled());
        // A maximum scale above 1 shows that the picture can be enlarged, not only fitted to the
        // view.
        assertTrue(shown.getMaxScale() > 1f);
    }
}

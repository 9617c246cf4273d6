/*
 * Checks that ImageActivity shows a picture from a file path. The test writes a small PNG into the
 * app's files directory and passes that path with the type "file" in the intent extras. It builds
 * the activity through Robolectric with setup and visible, then waits until the image view inside
 * the content root has a drawable.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A local picture opens full screen. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {


    @Test
    public void aLocalPictureIsShown() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "licence.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 bitmap compressed as PNG gives the activity a real file that it can
            // decode, not an empty one.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As GardeRexUtils.startImageActivityOpenFile opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class);
        intent.putExtra("image_uri", image.getPath());
        intent.putExtra("image_type", "file");
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().visible().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The photo view is taken as the first child of the layout's root view, so changing how
        // the layout is nested breaks this cast.
        ImageView photo = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(waitFor(() -> photo.getDrawable() != null));
    }
}

// Stand-in for PhotoView's tap callback (not served).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are the tap's place on the view, from 0 to 1. */
    void onPhotoTap(ImageView view, float x, float y);
}

/* Stand-in for ImageSelector (com.donkingliang.imageselector.utils), which no registry serves:
 * opens the picker activity (com.donkingliang.imageselector.ImageSelectorActivity) over the
 * device's images; it answers RESULT_OK with the chosen file paths as the String list extra
 * "select_result" (and boolean "is_camera_image"). */
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.donkingliang.imageselector.ImageSelectorActivity;

public class ImageSelector {

    /** Extra of the result Intent: ArrayList<String> of the chosen paths. */
    public static final String SELECT_RESULT = "select_result";
    /** Extra of the result Intent: true when the image was just taken with the camera. */
    public static final String IS_CAMERA_IMAGE = "is_camera_image";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean useCamera;
        private boolean single;
        private boolean viewImage;

        /** Offers a "take a photo" tile first (when the device has a camera app). */
        public Builder useCamera(boolean useCamera) {
            this.useCamera = useCamera;
            return this;
        }

        /** One tap picks one image and returns; otherwise taps mark several and "确定" returns. */
        public Builder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        /** A long press on a thumbnail shows the image large. */
        public Builder setViewImage(boolean viewImage) {
            this.viewImage = viewImage;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(intent(activity), requestCode);
        }

        public void start(Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent(fragment.getContext()), requestCode);
        }

        private Intent intent(Context context) {
            return new Intent(context, ImageSelectorActivity.class)
                    .putExtra(ImageSelectorActivity.EXTRA_USE_CAMERA, useCamera)
                    .putExtra(ImageSelectorActivity.EXTRA_SINGLE, single)
                    .putExtra(ImageSelectorActivity.EXTRA_VIEW_IMAGE, viewImage);
        }
    }
}

// Stand-in for the image cropper's CropImageView (com.theartofdev.edmodo.cropper): only its Guidelines setting is used.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        /**
         * Only ON here; the library also has OFF and ON_TOUCH.
         */
        ON
    }
}

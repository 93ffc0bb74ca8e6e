package com.garsadex.ssl;

import android.graphics.drawable.Drawable;

/**
 * Receives the random code picture.
 */
public interface RandCodeListener {

    /**
     * @param drawable null if the picture could not be decoded
     */
    void onShowRandCode(Drawable drawable);
}

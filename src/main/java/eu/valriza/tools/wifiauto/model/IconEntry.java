package eu.valriza.tools.wifiauto.model;

import android.graphics.Bitmap;

/**
 * Holds an icon's resource id together with its bitmap.
 */

public class IconEntry {

    /** A resource id for an icon. **/
    public int resourceId;

    /** A bitmap for icon. **/
    public Bitmap bitmap;

    /**
     * Default constructor.
     *
     * @param pResourceId A resource id for an icon.
     * @param pBitmap A bitmap for icon
     */
    public IconEntry(int pResourceId, Bitmap pBitmap) {
        // Both fields keep the references passed in, so the bitmap is the caller's own object.
        this.resourceId  = pResourceId;
        this.bitmap = pBitmap;
    }

}

package com.utils;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One friend as the native side reads it: id, name and, when photos are loaded, the icon bitmap.
 */
class GPPlayerEntry {
    public String   mPlayerID = null;
    public String   mPlayerName = null;
    public Uri      mBitmapUri = null;
    public boolean  mBitmapLoaded = false;
    public Bitmap   mBitmap = null;
}

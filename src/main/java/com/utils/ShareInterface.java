/*
 * Shares text or a JPEG image, or e-mails a byte attachment, through Android's share chooser.
 * Images come either from a bitmap stored earlier by SetScreenshotBitmap or from an asset, and
 * attachments from the caller's bytes. Either one is first written to an app-private file and then
 * exposed as a FileProvider content URI, whose authority is read from the string resource id given
 * to Init. Init must run before Send, SendEmail or IsAvailable, because they all use the activity
 * and resource id it stores.
 */
package com.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareInterface
{
    /**
     * Every image share overwrites this one file in the app's internal files directory, so only
     * the latest shared image is kept there.
     */
    private static final String SHARE_IMAGE_FILENAME = "screenshot.jpg";
    private static final String E_MAIL_LOG_FILE = "gamesave.dat";
    private static boolean mDebug = true;
    private static void _log(final String log) {
        if (mDebug) {
            Log.i("xgame", "ShareInterface Java - " + log);
        }
    }
    
    private static ShareInterface instance = null;
    private Bitmap mScreenshotBitmap = null;
    /**
     * Static and public, so it is shared by the single instance and any other code; it stays null
     * until Init sets it.
     */
    public static Activity mActivity = null;
    
    public static ShareInterface getInstance() {
        if (ShareInterface.instance == null) {
            ShareInterface.instance = new ShareInterface();
        }
        return ShareInterface.instance;
    }
    
    /**
     * Writes b as a JPEG at quality 90. A null bitmap writes nothing, and open or write errors are
     * only printed, so the caller goes on to share the path either way.
     */
    private static void savePic(Bitmap b, File imageFile) {
        if (b != null) {
            try {
                final FileOutputStream fos = new FileOutputStream(imageFile);
                b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                _log("save was succesfull.");
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
    
    /**
     * String resource id whose text is the FileProvider authority; it must match a provider
     * declared for the app or getUriForFile throws.
     */
    int mProviderID;
    public void Init(Activity activity, int providerId) {
    mActivity = activity;
    mProviderID = providerId;

    }
    
    public boolean IsAvailable() {
        PackageManager pm = mActivity.getPackageManager();
        return !pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE"); //not available when the HPE_EXPERIENCE feature is present
    }
    
    public void Send(final String message, final String imageName, final String customURL) {
        _log("Send message " + message);
        _log("Send imageName " + imageName);
        _log("Send customURL " + customURL);
        
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            
            // An empty imageName sends text only, "screenshot" uses the stored bitmap, and any
            // other value is opened as an asset path.
            if(imageName.equals("")) {
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
            } else {
                Bitmap shot = null;
                // If SetScreenshotBitmap was never called this is null, so savePic writes nothing
                // and the URI refers to whatever screenshot.jpg already holds.
                if(imageName.equals("screenshot")) shot = mScreenshotBitmap; //use screenshot
                else { //use internal project file
                    // An unknown asset name throws IOException, which the catch below only logs,
                    // so no chooser appears.
                    InputStream asset = mActivity.getAssets().open(imageName);
                    shot = BitmapFactory.decodeStream(asset);
                    asset.close();
                }
                _log("shot: " + shot);
                
                //save image file
                File imagePath = new File(mActivity.getFileStreamPath(SHARE_IMAGE_FILENAME).getPath());
                savePic(shot, imagePath);
                _log("imgpath: " + imagePath);
                
                //set uri
                String authString = mActivity.getString(mProviderID);
                Uri path = FileProvider.getUriForFile(mActivity, authString, imagePath);
                _log("uri: " + path);
                
                //share image
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, path);
                // Lets the app picked in the chooser read the content URI; setFlags replaces any
                // flags set earlier.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_TEXT, message);
            }
            mActivity.startActivity(Intent.createChooser(share, "Share with"));
        }
        catch (Exception e) { _log("exception: " + e); }
    }
    
    public void SendEmail(final String eMail, final String subject, final String message, final byte[] attachment) {
        _log("SendEmail address:" + eMail);
        _log("SendEmail subject " + subject);
        _log("SendEmail body " + message);
        
        try {
            Intent share = new Intent(Intent.ACTION_SEND);

            share.setType("text/plain");
            // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in a
            // one-element array.
            share.putExtra(Intent.EXTRA_EMAIL, new String[]{eMail});
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, message);
            
            //save attachment file
            File logPath = new File(mActivity.getFileStreamPath(E_MAIL_LOG_FILE).getPath());
            _log("attachmentpath: " + logPath);
            
            // Overwrites gamesave.dat with the given bytes; a null attachment throws here, and the
            // catch below only logs it.
            try (FileOutputStream fos = new FileOutputStream(logPath)) {
                fos.write(attachment);
                fos.flush();
            }
            _log("save was succesfull.");
            
            //set uri
            String authString = mActivity.getString(mProviderID);
            Uri path = FileProvider.getUriForFile(mActivity, authString, logPath);
            _log("uri: " + path);
            
            //share mail
            share.putExtra(Intent.EXTRA_STREAM, path);
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(Intent.createChooser(share, "Share Bug Report via e-mail"));
        }
        catch (Exception e) { _log("exception: " + e); }
    }
    
    /**
     * pixels holds width*height ARGB ints row by row with stride width; for example, a 2x2 image
     * needs at least 4 ints or setPixels throws. This replaces the bitmap that later "screenshot"
     * shares use.
     */
    public void SetScreenshotBitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        mScreenshotBitmap = bitmap;
    }
}

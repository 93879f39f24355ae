/*
 * Caches server images as PNG files in the app's private files directory, one file per image kind
 * and id, and records in the "MyPrefsFile" preferences which version string each file holds. The
 * four-argument constructor and every method that takes a newVersion follow one flow. They compare
 * the stored version with the new one, fetch and decode the URL when the versions differ or the
 * file is gone, and for avatars and list images crop to a circle and scale. They then overwrite
 * the file and record the version. loadStoredImage reads any of these files back by name, and
 * copyCategoryImages seeds category files from bundled drawables. All network and file work runs
 * synchronously on the calling thread.
 */
package com.calvorix.realresults;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds no fields; every method receives the Context it needs, so one instance can serve any
 * number of calls for different ids.
 */
public class ImageStore {

    /**
     * Creates an instance without touching the network or storage, for calling the other methods.
     */
    public ImageStore()
    {

    }

    /**
     * Downloads a user's avatar as a side effect of construction: the version key is "id"+user_id,
     * the file is "id"+user_id+".png", and the image is cropped to a circle and scaled to 140x140
     * before saving. Because the work happens here, constructing the object blocks on the network,
     * so it must be created off Android's main thread.
     */
    public ImageStore(Context contex,String newVersion,String url,String user_id)
    {
        // Every method here uses this same preferences file, and each image kind builds its key
        // from a fixed prefix plus the id, so each kind and id keeps its own version entry.
        SharedPreferences prefs = contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        // The empty default means a first call never matches a non-empty newVersion, so the image
        // is fetched.
        String oldVersion=prefs.getString("id"+user_id, "");
        Bitmap bm = null;
        String file_name    =   "id"+user_id+".png";
        // getFileStreamPath only builds the path inside the private files directory and does not
        // create anything, so exists() below tells whether a cached image is present.
        File file = contex.getFileStreamPath(file_name);

        // Fetch when the version changed, compared ignoring case so "V2" equals "v2", or when the
        // cached file is missing even though the stored version still matches.
        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            // An empty newVersion skips everything and leaves any existing file and stored version
            // untouched; newVersion must be non-null because length() is called on it.
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download image from server,user_id=" + user_id);
                URL imageWrapper = null;
                try {
                    // If the URL is malformed, the error is logged and nothing is downloaded or
                    // recorded.
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // decodeStream returns null for data it cannot decode, and an IOException
                    // leaves bm null; both cases skip the file write below.
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    // Cropping first yields a square, so the later scale to 140x140 keeps the
                    // aspect ratio and the full circle.
                    Bitmap circle_bitmap    =   cropToCircle(bm);

                    bm    =   Bitmap.createScaledBitmap(circle_bitmap, 140, 140, true);

                    if(file.exists())
                    {
                        // Removing the old file first means that a failure to open the output
                        // leaves no file, and the exists() check then forces a fresh download on
                        // the next call.
                        file.delete();
                    }

                    try {
                        // MODE_PRIVATE keeps the file readable only by this app and replaces any
                        // previous content.
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        // PNG keeps the transparent corners produced by cropToCircle; the quality
                        // value is ignored for lossless PNG.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                // The new version is recorded only when an image was decoded, so a failed
                // download or decode is retried on the next call.
                SharedPreferences.Editor editor = prefs.edit();

                if(bm!=null)
                    editor.putString("id"+user_id, newVersion);

                // commit writes synchronously, and when nothing was put it stores no change.
                editor.commit();
            }
        }
    }

    /**
     * Reads back a file written by this class, for example "id42.png" or "logo.png", from the
     * app's private files directory. It returns null when the file is missing, cannot be read or
     * cannot be decoded, so callers must handle null.
     */
    public Bitmap loadStoredImage(Context contex,String name)
    {
        Bitmap bm = null;
        try {
            FileInputStream fis = contex.openFileInput(name);
            // An undecodable file gives null here without an exception, and that null is returned
            // as well.
            bm = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            Logger.logInfo("error to get image", name + " file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.logWarning("error to get image", name + " io exception");
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Returns a new size-by-size bitmap, where size is the shorter side, holding the centered
     * square of the input with everything outside the inscribed circle transparent; the input
     * bitmap is only read.
     */
    public Bitmap cropToCircle(Bitmap bitmap) {

        int size    =   Math.min(bitmap.getWidth(), bitmap.getHeight());

        Bitmap output = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        // For a 300x200 input, size is 200 and the source rectangle is (50,0)-(250,200), the
        // middle of the wider side. With an odd size the integer halves drop a pixel: 201x201
        // gives (0,0)-(200,200), which drawBitmap stretches to 201.
        int leftMargin  =   (bitmap.getWidth()/2) - size/2;
        int topMargin   =   (bitmap.getHeight()/2) - size/2;
        int rightMargin =   (bitmap.getWidth()/2) + size/2;
        int bottomMargin =   (bitmap.getHeight()/2) + size/2;

        // The source rectangle is scaled into the full destination square, and a null Paint draws
        // with default settings.
        canvas.drawBitmap(bitmap, new Rect(leftMargin, topMargin, rightMargin, bottomMargin), new Rect(0, 0, size, size), null);

        // centered square crop, clipped to a circle below
        Bitmap square = output;
        // The second bitmap starts fully transparent, and ARGB_8888 gives it the alpha channel
        // that keeps pixels outside the clip transparent.
        output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(output);

        final Path path = new Path();
        // For size 200 the circle is centered at 99.5,99.5 with radius 100, so it touches all four
        // edges of the square.
        path.addCircle(((float) size - 1) / 2,
                ((float) size - 1) / 2,
                (Math.min(((float) size), ((float) size)) / 2),
                Path.Direction.CCW);

        // The clip must be set before drawing, so only pixels inside the circle are copied from
        // the square.
        canvas.clipPath(path);
        canvas.drawBitmap(square, new Rect(0, 0, square.getWidth(), square.getHeight()), new Rect(0, 0, size, size), null);
        return output;
    }

    /**
     * Copies bundled drawables named categoryid1 through categoryid509 into private PNG files with
     * the same names downloadCategoryImage uses. Afterwards it sets "copyImage" to "1", whether or
     * not any copy succeeded.
     */
    public void copyCategoryImages(Context contex)
    {
        SharedPreferences prefs = contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);

        // The bound 510 is exclusive, so i runs from 1 to 509.
        for(int i=1;i<510;i++)
        {
            String category_id = "categoryid" + i;
            // getIdentifier looks the drawable up by name at run time and returns 0 when no
            // drawable has that name.
            int id = contex.getResources().getIdentifier(category_id, "drawable", contex.getPackageName());

            Bitmap bm = BitmapFactory.decodeResource(contex.getResources(), id);

            String file_name = "categoryid" + i + ".png";
            File file = contex.getFileStreamPath(file_name);

            // Only a decoded resource is written, so an index without a drawable leaves any
            // existing file of that name alone.
            if (bm != null) {
                if (file.exists()) {
                    file.delete();
                }

                try {
                    FileOutputStream out = contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    Logger.logInfo("error", "file not found");
                    e.printStackTrace();
                } catch (IOException e) {
                    Logger.logWarning("error", "io exception");
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();

        // No per-category version is stored, so a later downloadCategoryImage call sees an empty
        // old version and replaces the copied file for any non-empty newVersion.
        editor.putString("copyImage", "1");

        editor.commit();
    }

    /**
     * Runs the same version-checked flow for the single app logo, under key "logo" and file
     * "logo.png", saving it at its downloaded size without cropping.
     */
    public void downloadLogo(Context contex,String newVersion,String url)
    {
        SharedPreferences prefs = contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion=prefs.getString("logo", "");
        Bitmap bm = null;
        String file_name    =   "logo.png";
        File file = contex.getFileStreamPath(file_name);

        // With a matching version and an existing logo.png, nothing is fetched and the method
        // returns without writing.
        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error","download logo image from server");
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out = contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("logo", newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow for a user's background, saved uncropped. For user_id "42" the key is
     * "id42bg" and the file "id42bg.png", kept apart from the avatar's "id42" entry.
     */
    public void downloadBackgroundImage(Context contex,String newVersion,String url,String user_id)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("id"+user_id+"bg", "");
        Bitmap bm                   =   null;
        String file_name            =   "id"+user_id+"bg.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download background image from server,user_id=" + user_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("id"+user_id+"bg", newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Unlike the other download methods, this keeps no version. Every call with a non-empty url
     * fetches again and overwrites "associate.png", while an empty url deletes the cached file;
     * url must be non-null.
     */
    public void downloadAssociateImage(Context contex,String url) {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        Bitmap bm                   =   null;
        String file_name            =   "associate.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(url.length()>0)
        {
            URL imageWrapper = null;
            try {
                imageWrapper = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
            try {
                bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed download or decode leaves the previous file in place.
            if(bm!=null)
            {
                if(file.exists())
                {
                    file.delete();
                }

                try {
                    FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    Logger.logInfo("error", "file not found");
                    e.printStackTrace();
                } catch (IOException e) {
                    Logger.logWarning("error", "io exception");
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // An empty url means no image is wanted, so any old copy is removed and
            // loadStoredImage("associate.png") then returns null.
            if(file.exists())
            {
                file.delete();
            }
        }
    }

    /**
     * Runs the same flow for the login screen background under key "login_bg_image" and file
     * "login_bg_image.png", without cropping.
     */
    public void downloadLoginBgImage(Context contex,String newVersion,String url)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("login_bg_image", "");
        Bitmap bm                   =   null;
        String file_name            =   "login_bg_image.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download login_bg_image from server");
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("login_bg_image", newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow per office, under key "officeid"+office_id and that name plus ".png",
     * saved uncropped.
     */
    public void downloadOfficeImage(Context contex,String newVersion,String url,String office_id)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("officeid"+office_id, "");
        Bitmap bm                   =   null;
        String file_name            =   "officeid"+office_id+".png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download office image from server,office_id=" + office_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("officeid"+office_id, newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow for one banner image under key "mortgage_banner" and file
     * "mortgage_banner.png", without cropping.
     */
    public void downloadMortgageBanner(Context contex,String newVersion,String url)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("mortgage_banner", "");
        Bitmap bm                   =   null;
        String file_name            =   "mortgage_banner.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download office image from server for mortgage banner");
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("mortgage_banner", newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow per list as the constructor, including the circle crop and the 140x140
     * scale, under key "list_id"+list_id.
     */
    public void downloadListImage(Context contex,String newVersion,String url,String list_id)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("list_id"+list_id, "");
        Bitmap bm                   =   null;
        String file_name            =   "list_id"+list_id+".png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download list image from server,list_id=" + list_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    Bitmap circle_bitmap    =   cropToCircle(bm);

                    // The crop output is square, so this scale only changes the size, for example
                    // from 200x200 down to 140x140.
                    bm    =   Bitmap.createScaledBitmap(circle_bitmap, 140, 140, true);

                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("list_id"+list_id, newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow per category and writes the files that copyCategoryImages seeds. The
     * argument order puts category_id before url, unlike the other methods, so callers must pass
     * them in this order.
     */
    public void downloadCategoryImage(Context contex,String newVersion,String category_id,String url)
    {
        SharedPreferences prefs = contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion=prefs.getString("categoryid"+category_id, "");
        Bitmap bm = null;
        String file_name    =   "categoryid"+category_id+".png";
        File file = contex.getFileStreamPath(file_name);

        // A category file copied from a drawable has no stored version yet, so the first non-empty
        // newVersion always replaces it.
        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download category image from server,category id=" + category_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("categoryid"+category_id, newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow for a provider's logo, under key and file base
     * "provider_id"+provider_id+"logo", uncropped.
     */
    public void downloadProviderLogo(Context contex,String newVersion,String url,String provider_id)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("provider_id"+provider_id+"logo", "");
        Bitmap bm                   =   null;
        String file_name            =   "provider_id"+provider_id+"logo.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download ad logo image from server,provider id=" + provider_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("provider_id"+provider_id+"logo", newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow for a provider's banner, under key and file base
     * "provider_id"+provider_id+"banner", uncropped.
     */
    public void downloadProviderBanner(Context contex,String newVersion,String url,String provider_id)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("provider_id"+provider_id+"banner", "");
        Bitmap bm                   =   null;
        String file_name            =   "provider_id"+provider_id+"banner.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download ad banner image from server,provider id=" + provider_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("provider_id"+provider_id+"banner", newVersion);
                editor.commit();
            }
        }
    }

    /**
     * Runs the same flow for a provider's profile image, under key and file base
     * "provider_id"+provider_id+"profile", uncropped.
     */
    public void downloadProviderProfile(Context contex,String newVersion,String url,String provider_id)
    {
        SharedPreferences prefs     =   contex.getSharedPreferences("MyPrefsFile", contex.MODE_PRIVATE);
        String oldVersion           =   prefs.getString("provider_id"+provider_id+"profile", "");
        Bitmap bm                   =   null;
        String file_name            =   "provider_id"+provider_id+"profile.png";
        File file                   =   contex.getFileStreamPath(file_name);

        if(!oldVersion.equalsIgnoreCase(newVersion) || !file.exists())
        {
            if(newVersion.length()>0)
            {
                Logger.logInfo("error", "download ad profile image from server,provider id=" + provider_id);
                URL imageWrapper = null;
                try {
                    imageWrapper = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    bm = BitmapFactory.decodeStream(imageWrapper.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bm!=null)
                {
                    if(file.exists())
                    {
                        file.delete();
                    }

                    try {
                        FileOutputStream out    =   contex.openFileOutput(file_name, contex.MODE_PRIVATE);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                        Logger.logInfo("error", "file not found");
                        e.printStackTrace();
                    } catch (IOException e) {
                        Logger.logWarning("error", "io exception");
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                if(bm!=null)
                    editor.putString("provider_id"+provider_id+"profile", newVersion);
                editor.commit();
            }
        }
    }
}

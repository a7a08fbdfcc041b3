/*
 * Supplies pictures to Html.fromHtml for a TextView through a disk cache under
 * AppConfig.dataDir/pic. getDrawable returns a scaled drawable straight from the cached file when
 * that file decodes. Otherwise it returns a ScaledPlaceholderDrawable that shows the placeholder
 * and starts an ImageDownloadTask. The task downloads off the UI thread and saves the bitmap to
 * the same path. It then swaps the picture into that wrapper and re-sets the TextView's text so
 * the new size is laid out.
 */
package com.solnerel.kaoshi.teacher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HtmlImageGetter implements Html.ImageGetter {
    private TextView textView;
    /**
     * applyDrawable compares against this exact instance to decide whether to scale.
     */
    private Drawable placeholder;
    private String logTag = "HtmlImageGetter";

    public HtmlImageGetter(TextView textView, Drawable placeholder, int imgwidth) {
        this.textView = textView;
        this.placeholder = placeholder;
    }

    @Override
    public Drawable getDrawable(final String source) {
        // source 为 URL，将URL变为文件名
        String picSrcHashCode = String.valueOf(source.hashCode());
        String longPath = AppConfig.dataDir + "/pic";
        ImageFileHelper.ensureDirectory(longPath); //确保路径存在

        // The cache name is the URL's hashCode plus the text after the last dot of its last path
        // segment. A segment 0.jpg gives jpg, a segment with no dot is used whole, and a URL
        // ending in '/' gives an empty extension. HtmlTagHandler builds the same path, so both
        // must change together.
        String nameParts[] = source.substring(source.lastIndexOf('/') + 1).split("\\.");
        // 取源文件后缀名（只看最后一段路径） 0.jpg 不是 0.JPG
        longPath = longPath + "/" + picSrcHashCode + "." + nameParts[nameParts.length - 1];
        if (ImageFileHelper.fileExists(longPath)) {
            Drawable d = ImageFileHelper.loadDrawable(longPath);
            if (d != null) {
                // Size is intrinsic size × density × 3. With density 2, a 100x50 image becomes
                // 600x300; on a 1080-pixel screen the trigger is 1080 − 320 = 760, so it is kept.
                // A 200x100 image gives 1200 > 760, so width becomes 1080 − 60 = 1020 and height
                // 100·1020/200 = 510, keeping the aspect ratio.
                int width = (int) (d.getIntrinsicWidth() * AppConfig.density * 3);
                int height = (int) (d.getIntrinsicHeight() * AppConfig.density * 3);
                if (width > AppConfig.screenWidth - (int) (AppConfig.density * 160)) { //limit for screen width
                    width = (int) (AppConfig.screenWidth - AppConfig.density * 30);
                    height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
                }
                d.setBounds(0, 0, width, height);
                return d;
            }else{ //文件不完整
                // A file that exists but does not decode is removed so the download below rewrites
                // it; control then falls through to the placeholder path.
                ImageFileHelper.deleteFile(longPath);
                Log.v(logTag, "load img:" + longPath + ":null");
            }
        }

        ScaledPlaceholderDrawable placeholderDrawable = new ScaledPlaceholderDrawable(placeholder);

        // 0=File,1=url
        new ImageDownloadTask(placeholderDrawable).execute(longPath, source);
        return placeholderDrawable;
    }

    /**
     * Returns null on any exception, such as a bad URL, a network error or undecodable data; the
     * task then skips saving and updating.
     */
    protected Drawable downloadDrawable(String source) {
        Drawable d;
        try {
            URL url = new URL(source);
            InputStream in = url.openStream();
            d = Drawable.createFromStream(in, "src");
            in.close();
            return d;
        } catch (Exception e) {
            Log.e(logTag, "((((((((((((((((((((" + e.toString());
            return null;
        }
    }

    private class ImageDownloadTask extends AsyncTask<String, Integer, Drawable> {
        private ScaledPlaceholderDrawable target;

        public ImageDownloadTask(ScaledPlaceholderDrawable placeholderDrawable) {
            super();
            target = placeholderDrawable;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            return downloadInBackground(params);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            applyResult(drawable);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        public void reportProgress(Integer... values) {
        }

        protected Drawable downloadInBackground(String... params) {
            Drawable d = downloadDrawable(params[1]);
            if (d == null) return null;
            // The result is cast to BitmapDrawable to reach its pixels, and the file is written as
            // PNG at quality 100 whatever the path's extension.
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            saveBitmap(b, params[0]);
            return d;
        }

        /**
         * Runs on the UI thread; a null result leaves the placeholder showing. Setting the same
         * text again makes the TextView lay out anew, so it picks up the wrapper's changed bounds.
         */
        protected void applyResult(Drawable result) {
            if (result != null) {
                target.applyDrawable(result);
                textView.setText(textView.getText());
            }
        }
    }

    /**
     * Creates or overwrites the file at png_path; IO errors are printed and ignored.
     */
    private void saveBitmap(Bitmap bitmap, String png_path) {
        File f = new File(png_path);
        try {
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handed to Html at once and kept by the task, so its content can be replaced later without
     * Html asking again; draw delegates to the wrapped drawable.
     */
    public class ScaledPlaceholderDrawable extends BitmapDrawable {
        private Drawable wrappedDrawable;

        public ScaledPlaceholderDrawable(Drawable defaultDrawable) {
            applyDrawable(defaultDrawable);
        }

        private void applyDrawable(Drawable drawable) {
            if (drawable == null) return;
            wrappedDrawable = drawable;
            int width = wrappedDrawable.getIntrinsicWidth();
            int height = wrappedDrawable.getIntrinsicHeight();
            // The placeholder keeps its own size; a downloaded image is scaled as when it is later
            // loaded from the cache.
            if (drawable != placeholder) {
                width = (int) (wrappedDrawable.getIntrinsicWidth() * AppConfig.density * 3);
                height = (int) (wrappedDrawable.getIntrinsicHeight() * AppConfig.density * 3);
                if (width > AppConfig.screenWidth - (int) (AppConfig.density * 160)) { //limit for screen width
                    width = (int) (AppConfig.screenWidth - AppConfig.density * 30);
                    height = wrappedDrawable.getIntrinsicHeight() * width / wrappedDrawable.getIntrinsicWidth();
                }
            }
            // The wrapper's bounds size the span in the text, while the inner drawable's bounds
            // size what draw paints, so both are set alike.
            wrappedDrawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);
        }

        @Override
        public void draw(Canvas canvas) {
            wrappedDrawable.draw(canvas);
        }
    }
}

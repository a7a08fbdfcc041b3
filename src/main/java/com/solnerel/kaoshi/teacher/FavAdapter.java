/*
 * Lists favourite chapters with a 1-based number and a title rendered from HTML, reusing recycled
 * views through a holder kept in the view's tag. Two bitmap helpers sit beside the list code: one
 * stretches a bitmap to a given size, and the other decodes an image from the app's assets.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.Chapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FavAdapter extends ArrayAdapter<Chapter> {
    Activity activity;

    public FavAdapter(Activity activity, List<Chapter> items) {
        super(activity, 0, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavHolder holder;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_fav, null);
            holder = new FavHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.numView = (TextView) convertView.findViewById(R.id.num);
            convertView.setTag(holder);
        } else {
            holder = (FavHolder) convertView.getTag();
        }
        Chapter item = getItem(position);
        // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
        holder.titleView.setText(Html.fromHtml(item.getTitle()));
        holder.numView.setText("" + (position + 1));

        return convertView;
    }

    /**
     * Scales each axis on its own to reach exactly newWidth by newHeight, so the aspect ratio is
     * not kept. Height comes before width in the parameters. Example: a 200×100 bitmap with
     * newHeight 50 and newWidth 100 gives factors 0.5 and 0.5. If createBitmap returns null, the
     * original bitmap is returned.
     */
    public Bitmap scaleBitmap(Bitmap origin, int newHeight, int newWidth) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleHeight = ((float) newHeight) / height;
        float scaleWidth = ((float) newWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        if (newBM == null) {
            newBM = origin;
        }
        return newBM;
    }

    /**
     * Returns null when the asset cannot be opened or read, because the IOException is only
     * printed. BitmapFactory.decodeStream can also return null for data it cannot decode.
     */
    Bitmap loadAssetBitmap(String fileName) {
        AssetManager am = activity.getResources().getAssets();
        InputStream is = null;
        Bitmap image = null;
        try {
            is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    static class FavHolder {
        TextView titleView;
        TextView numView;
    }
}

/*
 * Shows a bitmap enlarged in a full-screen popup over a dark translucent background; a tap on the
 * image closes it.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * 点击题目中的图片后，在整屏弹窗中放大显示；点击任意处关闭。
 */
public class ImagePopup {
    private Activity activity;

    public ImagePopup(Activity activity) {
        this.activity = activity;
    }

    public void show(View parent, Bitmap bitmap) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        // The last argument makes the popup focusable, so it receives key events such as back
        // while it is shown.
        final PopupWindow popup = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // With a background drawable set, the popup can also close on back and on outside touches
        // on older Android versions; an alpha of 220 out of 255 leaves the page faintly visible.
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
        // The image fills the window and is scaled with FIT_CENTER, so a tap anywhere on the
        // screen lands on it and dismisses the popup.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // parent only supplies the window to attach to; the popup is centred on the screen with no
        // offset.
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}

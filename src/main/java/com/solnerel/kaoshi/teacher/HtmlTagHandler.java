/*
 * Makes images in HTML text clickable: for an img tag it finds the ImageSpan at the end of the
 * output and lays a click span over the same character. A click looks the URL up in the disk cache
 * that HtmlImageGetter fills. It shows the bitmap in an ImagePopup, or a toast when the file is
 * missing or does not decode.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Toast;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
    private Activity activity;

    public HtmlTagHandler(Activity activity) {
        this.activity = activity;
    }
    // 遇到tag找不到时调用
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Runs on both the opening and the closing call and needs an ImageSpan ending at the last
        // character of output, since images[0] is taken as the image.
        if (tag.toLowerCase().equals("img")) {
            // 获取长度
            int len = output.length();
            // 获取图片地址 url 和相关ImageSpan图片叠加效果
            ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
            String url = images[0].getSource();

            // 使图片可点击并监听点击事件
            output.setSpan(new ImageClickSpan(activity, url), len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    private class ImageClickSpan extends ClickableSpan {
        private String imageUrl;
        private Activity activity;
        public ImageClickSpan(Activity activity,String url) {
            this.activity=activity;
            imageUrl = url;
        }
        @Override
        public void onClick(View widget) {
            // Same path rule as HtmlImageGetter.getDrawable, the URL hashCode plus the last
            // segment's extension; if the two differ, clicks never find the cached file.
            String picSrcHashCode = String.valueOf(imageUrl.hashCode());
            String longPath= AppConfig.dataDir + "/pic";
            ImageFileHelper.ensureDirectory(longPath); //确保路径存在
            String nameParts[] = imageUrl.substring(imageUrl.lastIndexOf('/') + 1).split("\\.");
            // 取源文件后缀名（只看最后一段路径） 0.jpg 不是 0.JPG
            longPath = longPath + "/" + picSrcHashCode + "." + nameParts[nameParts.length - 1];

            if (ImageFileHelper.fileExists(longPath)) {
                Drawable d = ImageFileHelper.loadDrawable(longPath);
                if(d!=null){
                    Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                    // 用自己的popwindow显示图片
                    ImagePopup imgpop = new ImagePopup(activity);
                    // The popup is anchored to the activity's R.id.topbanner view.
                    imgpop.show(activity.findViewById(R.id.topbanner),bitmap);
                }
                else
                    Toast.makeText(activity, "图片损坏！", Toast.LENGTH_SHORT).show();
            } else{
                // 提示用户
                Toast.makeText(activity, "图片正在下载中...", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

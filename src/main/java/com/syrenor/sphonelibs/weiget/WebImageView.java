package com.syrenor.sphonelibs.weiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows the image at a URL, loaded off the UI thread.
 */
public class WebImageView extends ImageView {
    private String url;

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        this.url = url;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A recycled view may have been given another URL meanwhile.
                post(() -> {
                    if (url.equals(this.url))
                        setImageBitmap(bitmap);
                });
            } catch (IOException e) {
                Log.e("WebImageView", url + ": " + e.getMessage());
            }
        }).start();
    }
}

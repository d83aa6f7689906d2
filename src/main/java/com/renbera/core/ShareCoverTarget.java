/*
 * First stage of the two-image cover flow. It holds the page's layout values and choice, and when
 * the cover arrives it starts a second load for the QR image url. It hands itself and the cover
 * bitmap to ComposedCoverTarget, which reads these fields to compose the image and then save or
 * share it.
 */
package com.renbera.core;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class ShareCoverTarget extends SimpleTarget<Drawable> {

    public final String qrcodeUrl;
    public final int imgX;
    public final int imgY;
    public final String title1;
    public final String title2;
    public final String title3;
    public final int titleX;
    public final int titleY;
    public final int choice;
    public final MessageHandler handler;

    public ShareCoverTarget(MessageHandler handler, String qrcodeUrl, int imgX, int imgY,
                            String title1, String title2, String title3,
                            int titleX, int titleY, int choice) {
        this.handler = handler;
        this.qrcodeUrl = qrcodeUrl;
        this.imgX = imgX;
        this.imgY = imgY;
        this.title1 = title1;
        this.title2 = title2;
        this.title3 = title3;
        this.titleX = titleX;
        this.titleY = titleY;
        this.choice = choice;
    }

    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // The cover bitmap lives on only inside the next target, so it must be a BitmapDrawable
        // for getBitmap to be available later.
        BitmapDrawable baseDrawable = (BitmapDrawable) resource;
        // appContext is the activity itself, so Glide ties this second load to the activity, and
        // caching is skipped just as for the cover.
        Glide.with(FitstActivity.appContext)
                .load(qrcodeUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new ComposedCoverTarget(this, baseDrawable));
    }
}

package com.jaltano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import one.big.R;

public class ImageLoader {

    public static void loadImage(Context context, ImageView imageView, String imageUrl) {
        Glide.with(context).load(imageUrl).into(imageView);
    }

    public static void loadPlaceholderImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).apply(com.bumptech.glide.e.h.a().a(R.drawable.coin_placeholder)).into(imageView);
    }

    public static void loadRoundedBitmap(Context context, ImageView imageView, Bitmap bitmap) {
        int radius = UiUtilsKt.dpToPx(6);
        com.bumptech.glide.load.c.a.z roundedCornersTransformation = new com.bumptech.glide.load.c.a.z(radius);
        com.bumptech.glide.e.h requestOptions = new com.bumptech.glide.e.h().b(roundedCornersTransformation)
                .a(com.bumptech.glide.load.a.j.b).b(true);
        Glide.with(context).h().load(bitmap).apply(requestOptions).into(imageView);
    }

    public static void loadRoundedImage(Context context, ImageView imageView, String imageUrl, int radius) {
        Glide.with(context).load(imageUrl).apply(new com.bumptech.glide.e.h()
                .a(new com.bumptech.glide.load.c.a.i(), new com.bumptech.glide.load.c.a.z(radius))).into(imageView);
    }
}

/*
 * Wraps Glide loads into an ImageView, adding circle-cropping with a placeholder or rounded
 * corners depending on the method. Each call starts an independent request tied to the given
 * context, and no state is shared.
 */
package com.jaltano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import one.big.R;

public class ImageLoader {

    public static void loadImage(Context context, ImageView imageView, String imageUrl) {
        Glide.with(context).load(imageUrl).into(imageView);
    }

    public static void loadPlaceholderImage(Context context, ImageView imageView, String url) {
        // Crops the image to a circle and shows the coin_placeholder drawable until loading
        // finishes.
        Glide.with(context).load(url).apply(RequestOptions.circleCropTransform().placeholder(R.drawable.coin_placeholder)).into(imageView);
    }

    public static void loadRoundedBitmap(Context context, ImageView imageView, Bitmap bitmap) {
        // The 6dp radius is converted to pixels. Both disk and memory caches are bypassed, so each
        // call transforms the bitmap again.
        int radius = UiUtilsKt.dpToPx(6);
        RoundedCorners roundedCornersTransformation = new RoundedCorners(radius);
        RequestOptions requestOptions = new RequestOptions().transform(roundedCornersTransformation)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(context).asBitmap().load(bitmap).apply(requestOptions).into(imageView);
    }

    public static void loadRoundedImage(Context context, ImageView imageView, String imageUrl, int radius) {
        // CenterCrop runs before RoundedCorners, so corners are cut on the already cropped image;
        // radius is in pixels.
        Glide.with(context).load(imageUrl).apply(new RequestOptions()
                .transform(new CenterCrop(), new RoundedCorners(radius))).into(imageView);
    }
}

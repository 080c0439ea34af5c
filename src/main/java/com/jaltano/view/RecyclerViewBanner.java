package com.jaltano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal, page-snapping image banner built on RecyclerView. It shows one image per page,
 * loaded from the given URLs, and reports taps by position.
 */
public class RecyclerViewBanner extends RecyclerView {

    public interface OnBannerClickListener {
        void onClick(int position);
    }

    private final List<String> imageUrls = new ArrayList<>();
    private OnBannerClickListener clickListener;

    public RecyclerViewBanner(@NonNull Context context) {
        this(context, null);
    }

    public RecyclerViewBanner(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
        setAdapter(new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                return new ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                ImageLoader.loadImage(holder.itemView.getContext(), (ImageView) holder.itemView, imageUrls.get(position));
                holder.itemView.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onClick(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return imageUrls.size();
            }
        });
    }

    /** Replaces the pages; an empty list hides the banner. */
    public void setImageUrls(List<String> urls) {
        imageUrls.clear();
        if (urls != null) {
            imageUrls.addAll(urls);
        }
        setVisibility(imageUrls.isEmpty() ? GONE : VISIBLE);
        getAdapter().notifyDataSetChanged();
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        clickListener = listener;
    }
}

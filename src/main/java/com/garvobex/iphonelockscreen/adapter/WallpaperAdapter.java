/*
 * Shows one full-width image cell for each asset path in arrayList, loading the picture from the
 * app's assets only when a cell is bound. The Wallpaper activity is both the source of the
 * AssetManager and the receiver of taps. The list is kept as the very object passed in, so the
 * item count follows whatever that list holds.
 */
package com.garvobex.iphonelockscreen.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvobex.iphonelockscreen.activity.Wallpaper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One cell per asset wallpaper. The paths are asset paths such as "wallpaper/1.jpg"; a tap
 * passes the cell's position to Wallpaper.onClickWallpaper.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {
    private Wallpaper activity;
    public ArrayList<String> arrayList;

    public WallpaperAdapter(Wallpaper activity, ArrayList<String> arrayList) {
        this.activity = activity;
        this.arrayList = arrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        ImageView imageView = new ImageView(viewGroup.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Turns dp into pixels: at density 2.0 the cell is 400 px tall with 8 px margins. The int
        // casts drop any fraction.
        float density = viewGroup.getResources().getDisplayMetrics().density;
        // Portrait cells, 200 dp tall, with 4 dp around each.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * density));
        int margin = (int) (4 * density);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Bitmap bitmap = null;
        // Try-with-resources closes the asset stream whether decoding succeeds or not. A path
        // missing from assets throws IOException, which is caught below.
        try (InputStream inputStream = activity.getAssets().open(arrayList.get(position))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Thumbnails: half width and half height is enough for a third of the screen.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When opening or decoding fails, bitmap is still null. Setting null clears a recycled
        // view, so it does not keep showing another cell's picture.
        viewHolder.iv_wallpaper.setImageBitmap(bitmap);
        // Each bind replaces the listener, so a recycled view reports the position it was bound to
        // most recently.
        viewHolder.iv_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickWallpaper(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Holds the ImageView created in onCreateViewHolder; iv_wallpaper is that same view and the
     * cell's root.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_wallpaper;

        public ViewHolder(ImageView imageView) {
            super(imageView);
            iv_wallpaper = imageView;
        }
    }
}

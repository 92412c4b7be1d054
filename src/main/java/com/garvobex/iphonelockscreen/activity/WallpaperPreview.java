/*
 * Shows a wallpaper image loaded from the app's assets full screen, with a clock and date drawn
 * over it, and lets the user apply it as the lock screen wallpaper, the home screen wallpaper, or
 * both. onCreate reads the asset path from the launching intent, finds the views, draws the clock
 * and decodes the image, and then wires the buttons. The clock text is refreshed by a broadcast
 * receiver that is registered in bindView and unregistered in onDestroy. The lock screen choice
 * only writes the image name to shared preferences, while the home screen choice hands the decoded
 * drawable to the setWallpaper task, which calls WallpaperManager.
 */
package com.garvobex.iphonelockscreen.activity;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvobex.iphonelockscreen.utils.LockConstant;
import com.zenneto.garvobex.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WallpaperPreview  extends Base {
    private static final String TAG = "WallpaperPreviewActivit";
    /**
     * Shared with the dialog's click listeners, which write the chosen wallpaper through it.
     */
    public SharedPreferences.Editor editor;
    /**
     * Asset path taken from the "img" extra; it is both opened as the asset and trimmed to build
     * the saved wallpaper name.
     */
    private String img;
    private int pos;
    private ImageView iv_preview;
    private TextView tv_time;
    private TextView tv_date;
    private Drawable wallpaper;
    private SharedPreferences preferences;
    /**
     * Starts at true but is overwritten from the saved preference in bindView before the first
     * visible draw.
     */
    boolean is24TimeFormat = true;
    InputStream inputstream = null;
    /**
     * Created in bindView; registration there and unregistration in onDestroy must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the layout is laid out without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        preferences = getSharedPreferences(LockConstant.mypref, MODE_PRIVATE);
        editor = preferences.edit();

        img = getIntent().getStringExtra("img");
        pos = getIntent().getIntExtra("img_pos", 0);
        Log.e(TAG, "onCreate: " + img);
        // init must run first because bindView writes into tv_time, tv_date and iv_preview.
        init();
        bindView();
        onClick();
    }

    private void init() {
        iv_preview = findViewById(R.id.iv_preview);
        tv_time = findViewById(R.id.tv_time);
        tv_date = findViewById(R.id.tv_date);
    }
    private void bindView() {
        set24TimeFormat(preferences.getBoolean(LockConstant.sb_24h_time, true));
        changeTime();
        // Each time, timezone or clock-set broadcast simply re-renders both text views.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changeLayoutForTimeChange();
            }
        };
        registerChangeTimeReceiver();

        try {
            inputstream = getAssets().open(img);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed straight after decoding, so the drawable must be fully read here.
        wallpaper = Drawable.createFromStream(inputstream, null);
        try {
            if (inputstream != null) inputstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        iv_preview.setImageDrawable(wallpaper);
    }
    private void onClick() {
        findViewById(R.id.ly_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(WallpaperPreview.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.set_wallpaper_dialog);
                // A full-window, undimmed, transparent dialog lets the layout's own view_outside
                // area act as the tap-to-dismiss backdrop.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                dialog.findViewById(R.id.view_outside).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping outside only closes the dialog; the preview stays open.
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.tv_set_lockscreen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Lock screen only: stores what follows the first ten characters of the
                        // asset path, plus a flag, and applies asynchronously; the system
                        // wallpaper is untouched.
                        editor.putString(LockConstant.wallpaper_name, img.substring(10));
                        editor.putBoolean(LockConstant.is_apple_wallpaper, true);
                        editor.apply();
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.findViewById(R.id.tv_set_homescreen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Home screen only: starts the system wallpaper task and leaves the
                        // preferences unchanged.
                        new  setWallpaper().execute();
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.findViewById(R.id.tv_set_both).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both: the same preference writes as the lock screen choice, followed by
                        // the system wallpaper task.
                        editor.putString(LockConstant.wallpaper_name, img.substring(10));
                        editor.putBoolean(LockConstant.is_apple_wallpaper, true);
                        editor.apply();
                        new  setWallpaper().execute();
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
        findViewById(R.id.ly_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Sets the previewed bitmap as the system wallpaper off the main thread. Back on the main
     * thread, a failure is shown; after a successful set the preview lets go of the bitmap and
     * it is recycled.
     */
    private class setWallpaper extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... strings) {
            // The cast assumes the decoded asset produced a BitmapDrawable; any other drawable
            // type would throw here. A returned message means failure and null means success.
            WallpaperManager wmManager = WallpaperManager.getInstance(WallpaperPreview.this);
            Bitmap selctedImage = ((BitmapDrawable) wallpaper).getBitmap();
            if (selctedImage != null) {
                try {
                    wmManager.setBitmap(selctedImage);
                } catch (IOException e) {
                    return "Failed to set Image";
                }
            } else {
                return "Failed to set Image";
            }
            return null;
        }

        @Override
        public void onPostExecute(String failure) {
            if (failure != null) {
                Toast.makeText(WallpaperPreview.this, failure, Toast.LENGTH_LONG).show();
            } else {
                // The ImageView is cleared before recycling, so it no longer holds the bitmap that
                // is about to become unusable.
                iv_preview.setImageDrawable(null);
                ((BitmapDrawable) wallpaper).getBitmap().recycle();
            }
        }
    }

    /**
     * Stores the mode and redraws at once, so the text matches the new format immediately.
     */
    private void set24TimeFormat(boolean is24TimeFormat) {
        this.is24TimeFormat = is24TimeFormat;
        changeTime();
    }

    /**
     * Formats the current time, for example 13:05, as "13:05" in 24-hour mode or "01:05 PM"
     * otherwise, and sets the date line as weekday, month name and day number.
     */
    private void changeTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat;

        if (this.is24TimeFormat)
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        else
            simpleDateFormat = new SimpleDateFormat("hh:mm a");

        this.tv_time.setText(simpleDateFormat.format(calendar.getTime()));
        this.tv_date.setText((new SimpleDateFormat("EEEE, MMMM d")).format(calendar.getTime()));
    }

    private void changeLayoutForTimeChange() {
        changeTime();
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and is only delivered to receivers registered in
     * code; the other two actions cover manual clock and timezone changes.
     */
    private void registerChangeTimeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the single registration made in bindView.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}

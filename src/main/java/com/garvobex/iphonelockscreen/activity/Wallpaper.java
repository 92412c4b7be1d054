/*
 * Lets the user pick a lock-screen wallpaper, either from images bundled in the assets "wallpaper"
 * folder or from a gallery image. Bundled images are shown in a three-column grid, and choosing
 * one opens WallpaperPreview with its path and index. The gallery route picks a JPEG or PNG, crops
 * it with UCrop into a cache file, and then, in onActivityResult, decodes the crop at reduced size
 * and saves it through SaveImageUtil. After saving, it sets two preference flags that mark a
 * gallery image as the active wallpaper. An adaptive banner ad is loaded the same way as on the
 * other screens and follows the activity lifecycle.
 */
package com.garvobex.iphonelockscreen.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garvobex.iphonelockscreen.adapter.WallpaperAdapter;
import com.garvobex.iphonelockscreen.utils.LockConstant;
import com.garvobex.iphonelockscreen.utils.SaveImageUtil;
import com.zenneto.garvobex.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class Wallpaper extends Base {
    /**
     * Holds the asset image paths; indexes into this list are the positions passed to
     * onClickWallpaper.
     */
    protected ArrayList<String> wallpaper_list = new ArrayList<>();
    private RecyclerView rv_wallpaper;
    protected WallpaperAdapter wallpaperAdapter;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_wallpaper);

        /*Banner ads*/
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_id));
        FrameLayout adContainer = findViewById(R.id.banner_ad_layout);
        adContainer.addView(adView);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });

        preferences = getSharedPreferences(LockConstant.mypref, MODE_PRIVATE);
        editor = preferences.edit();
        init();
        bindView();
    }

    private void init() {
        rv_wallpaper = findViewById(R.id.rv_wallpaper);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.fab_open_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent()
                        .setType("image/*")
                        .setAction(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
                String[] mimeTypes = {"image/jpeg", "image/png"};
                galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                // Request code 21 marks the gallery pick in onActivityResult.
                Wallpaper.this.startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 21);
            }
        });
    }


    private void bindView() {
        // Replaces the initial empty list with the paths returned by getAssetsImages for the
        // "wallpaper" asset folder, and the adapter receives this same list.
        wallpaper_list = getAssetsImages(this, "wallpaper");

        rv_wallpaper.setHasFixedSize(true);
        rv_wallpaper.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
        wallpaperAdapter = new WallpaperAdapter(this, wallpaper_list);
        rv_wallpaper.setAdapter(wallpaperAdapter);

    }

    /**
     * position must be a valid index into wallpaper_list. The preview receives the path as "img"
     * and the index as "img_pos".
     */
    public void onClickWallpaper(int position) {
        Intent intent = new Intent(Wallpaper.this, WallpaperPreview.class);
        intent.putExtra("img", wallpaper_list.get(position));
        intent.putExtra("img_pos", position);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result comes either from the gallery pick, code 21, which leads to
        // cropping, or from UCrop's own request code, which leads to saving.
        if (resultCode == RESULT_OK) {
            if (requestCode == 21) {
                // A pick that returns no URI is ignored.
                Uri inputImageUri = data.getData();
                if (inputImageUri != null) {
                    startCropActivity(inputImageUri);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                InputStream inputStream = null;
                try {
                    // If UCrop returns no output URI, requireNonNull throws, the catch prints it,
                    // and the stream stays null, so nothing is saved and no toast appears.
                    inputStream = getContentResolver().openInputStream(Objects.requireNonNull(UCrop.getOutput(data)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (inputStream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves each dimension; for example, a 1080×1920 crop
                    // decodes to 540×960.
                    options.inSampleSize = 2;
                    // If decoding returns null, requireNonNull throws a NullPointerException, and
                    // this call is outside any try block.
                    SaveImageUtil.saveFile(Wallpaper.this, Objects.requireNonNull(BitmapFactory.decodeStream(inputStream, null, options)), "wallpaper");
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // These flags record that the active wallpaper is now the gallery image rather
                    // than a bundled one.
                    editor.putBoolean(LockConstant.is_apple_wallpaper, false);
                    editor.putBoolean(LockConstant.is_change_gallery_img, true);
                    editor.apply();
                    Toast.makeText(Wallpaper.this, "Wallpaper Applied Successfully!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Checked separately from the RESULT_OK block, because a failed crop comes back with
        // UCrop's error result code instead.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleUcropError(data);
        }
    }

    private void startCropActivity(@NonNull Uri uri) {
        String dest = "SampleCropImage";
        // The crop is always written to the same cache file, so each new crop replaces the
        // previous one. The 45:80 aspect ratio equals 9:16.
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), dest)))
                .withAspectRatio(45, 80);

        uCrop = advancedConfig(uCrop);
        uCrop.start(this);
    }

    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        // Free-style cropping lets the user resize the frame away from the initial 45:80 ratio.
        options.setFreeStyleCropEnabled(true);
        return uCrop.withOptions(options);
    }

    private void handleUcropError(@NonNull Intent result) {
        Throwable cropError = UCrop.getError(result);
        Log.e("Wallpaper", "crop failed", cropError);
        // Falls back to a fixed message when UCrop reports no Throwable.
        Toast.makeText(Wallpaper.this, cropError != null ? cropError.getMessage() : "Could not crop the image", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the banner before the activity is torn down; onResume and onPause forward the
        // other lifecycle events to it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Load Admob banner ads
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }

    /**
     * Get Admob banner ads size depending on the device's screen width
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Same conversion as on the permission screen: the pixel width divided by density,
        // truncated. For example, 720 px at density 2.0 gives an ad width of 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Adaptive ads.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}

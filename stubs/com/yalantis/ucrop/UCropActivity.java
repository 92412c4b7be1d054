// Small replacement for the uCrop image cropper.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * No screen: crops the source centred to the asked aspect ratio, writes it to the destination in
 * the asked format and finishes with RESULT_OK (output Uri) or UCrop.RESULT_ERROR (the error).
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap source = readBitmap(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
            float x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0);
            float y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0);
            int width = source.getWidth();
            int height = source.getHeight();
            // No ratio asked keeps the whole image.
            float ratio = x > 0 && y > 0 ? x / y : (float) width / height;
            // Widest frame of that ratio that fits, e.g. 1000x1000 at 45:80 gives 563x1000.
            int cropWidth = width;
            int cropHeight = Math.round(width / ratio);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = Math.round(height * ratio);
            }
            cropWidth = Math.max(1, Math.min(cropWidth, width));
            cropHeight = Math.max(1, cropHeight);
            Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

            String format = intent.getStringExtra(UCrop.EXTRA_FORMAT);
            writeBitmap(cropped, format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG, output);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        // Finishing inside onCreate hands the caller its result with no user step. uCrop's own
        // activity returns only after the user confirms, or gives RESULT_CANCELED when they back
        // out.
        finish();
    }

    private Bitmap readBitmap(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + uri);
            }
            return bitmap;
        }
    }

    private void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, Uri uri) throws IOException {
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null || !bitmap.compress(format, 90, out)) {
                throw new IOException("Cannot write " + uri);
            }
        }
    }
}

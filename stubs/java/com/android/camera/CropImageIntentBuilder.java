// Stand-in for android-cropimage's intent builder (not served by any registry); not the vendor's code.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds the intent that opens the crop screen for one picture, saving the result to a file. */
public class CropImageIntentBuilder {
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private int outlineColor;
    private String outputFormat;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        outlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setOutputFormat(String format) {
        outputFormat = format;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri uri) {
        sourceImage = uri;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(sourceImage);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("output", saveUri);
        intent.putExtra("outlineColor", outlineColor);
        intent.putExtra("outputFormat", outputFormat);
        return intent;
    }
}

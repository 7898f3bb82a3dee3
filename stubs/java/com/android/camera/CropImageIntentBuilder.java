// Stand-in for android-cropimage's CropImageIntentBuilder, which no registry serves: builds the
// crop request as the platform's crop intent (source picture as data, the result saved to the
// output Uri), with only the members the app calls.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
        this.outlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setOutputFormat(String format) {
        this.outputFormat = format;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri uri) {
        this.sourceImage = uri;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceImage, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outlineColor", outlineColor);
        intent.putExtra("outputFormat", outputFormat);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        return intent;
    }
}

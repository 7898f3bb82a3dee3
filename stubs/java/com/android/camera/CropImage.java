// Stand-in for android-cropimage's crop screen (not served by any registry); not the vendor's code.
package com.android.camera;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen as a user who accepts the whole picture would leave it: the source picture is
 * written to the output file and the screen returns OK (or cancels if it cannot be copied).
 */
public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        Uri output = getIntent().getParcelableExtra("output");
        int result = RESULT_CANCELED;
        if (source != null && output != null) {
            try (InputStream in = new FileInputStream(source.getPath());
                 OutputStream out = new FileOutputStream(output.getPath())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                result = RESULT_OK;
            } catch (java.io.IOException e) {
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}

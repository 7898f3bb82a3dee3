/*
 * Inflates a layout named through a library's R class, finds views in it by ids from both that
 * library R and the app R, and reads an app string resource.
 */
package com.alvevel.spelling;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void inflatesAnAppLayoutThroughALibraryR() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(cn.cydevex.base.R.layout.view_alert_dlg, null);
        assertTrue(root.findViewById(cn.cydevex.base.R.id.checkBox) != null);
        // If this lookup returns the confirm button with text OK, the app R's bnConfirm id matches
        // the view inside the library layout.
        TextView confirm = root.findViewById(R.id.bnConfirm);
        assertEquals("OK", confirm.getText().toString());
        assertEquals("Spelling", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}

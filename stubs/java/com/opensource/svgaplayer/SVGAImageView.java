// Stand-in for SVGAPlayer's SVGAImageView (the SVGA animation view), which no registry serves: the
// sea-world screen only places it in its layout and sizes it, so it is a plain ImageView.
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for SVGAPlayer's sprite frame entity (scrambled name t in the partial copy under src),
// which no registry serves: a frame's alpha, which the copied drawer b_2 reads.
package com.opensource.svgaplayer;

public class t {
    private final double alpha;

    public t(double alpha) {
        this.alpha = alpha;
    }

    public double a() {
        return alpha;
    }
}

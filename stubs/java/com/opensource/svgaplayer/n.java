// Stand-in for SVGAPlayer's video entity (scrambled name n in the partial copy under src), which no
// registry serves: the sprites with their frames, and the video size, as the copied drawer b_2
// reads them.
package com.opensource.svgaplayer;

import java.util.ArrayList;
import java.util.List;

public class n {
    public static class Size {
        private final double width;
        private final double height;

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public double a() {
            return width;
        }

        public double b() {
            return height;
        }
    }

    public static class Sprite {
        private final String imageKey;
        private final List<t> frames;

        public Sprite(String imageKey, List<t> frames) {
            this.imageKey = imageKey;
            this.frames = frames;
        }

        public String a() {
            return imageKey;
        }

        public List<t> b() {
            return frames;
        }
    }

    private final Size size;
    private final List<Sprite> sprites = new ArrayList<>();

    public n(double width, double height) {
        this.size = new Size(width, height);
    }

    public Size b() {
        return size;
    }

    public List<Sprite> e() {
        return sprites;
    }
}

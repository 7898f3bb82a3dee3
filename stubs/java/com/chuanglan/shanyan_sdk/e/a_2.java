// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.e;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.d.g;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Auth-page configuration, built with {@link a_3}. The builder records each setting under the
 * setter it came through (e.g. "k(int)") and keeps the custom views in the order they were added.
 */
public class a_2 {
    private final Map<String, Object> settings;
    private final List<CustomView> customViews;

    a_2(a_3 builder) {
        this.settings = Collections.unmodifiableMap(new LinkedHashMap<>(builder.settings));
        this.customViews = Collections.unmodifiableList(new ArrayList<>(builder.customViews));
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public List<CustomView> getCustomViews() {
        return customViews;
    }

    /** A view added to the auth page, its two flags and its click listener (may be null). */
    public static final class CustomView {
        public final View view;
        public final boolean firstFlag;
        public final boolean secondFlag;
        public final g listener;

        CustomView(View view, boolean firstFlag, boolean secondFlag, g listener) {
            this.view = view;
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.listener = listener;
        }
    }

    public static class a_3 {
        private final Map<String, Object> settings = new LinkedHashMap<>();
        private final List<CustomView> customViews = new ArrayList<>();

        private a_3 set(String setter, Object value) {
            settings.put(setter, value);
            return this;
        }

        public a_3 a(View view, boolean firstFlag, boolean secondFlag, g listener) {
            customViews.add(new CustomView(view, firstFlag, secondFlag, listener));
            return this;
        }

        public a_3 a(int value) { return set("a(int)", value); }

        public a_3 a(boolean value) { return set("a(boolean)", value); }

        public a_3 a(String value) { return set("a(String)", value); }

        public a_3 a(Drawable value) { return set("a(Drawable)", value); }

        public a_3 a(int first, int second) { return set("a(int,int)", new int[]{first, second}); }

        public a_3 b(int value) { return set("b(int)", value); }

        public a_3 b(boolean value) { return set("b(boolean)", value); }

        public a_3 c(int value) { return set("c(int)", value); }

        public a_3 d(int value) { return set("d(int)", value); }

        public a_3 e(int value) { return set("e(int)", value); }

        public a_3 f(int value) { return set("f(int)", value); }

        public a_3 g(int value) { return set("g(int)", value); }

        public a_3 h(int value) { return set("h(int)", value); }

        public a_3 i(int value) { return set("i(int)", value); }

        public a_3 j(int value) { return set("j(int)", value); }

        public a_3 k(int value) { return set("k(int)", value); }

        public a_3 l(int value) { return set("l(int)", value); }

        public a_3 m(int value) { return set("m(int)", value); }

        public a_3 n(int value) { return set("n(int)", value); }

        public a_3 o(int value) { return set("o(int)", value); }

        public a_3 p(int value) { return set("p(int)", value); }

        /** Builds the configuration. */
        public a_2 a() {
            return new a_2(this);
        }
    }
}

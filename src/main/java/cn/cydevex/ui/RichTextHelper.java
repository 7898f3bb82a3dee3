/*
 * Turns a small HTML dialect into styled text for a TextView. parseHtml splits the input at each
 * img tag whose src holds a base64 image and passes the text between images to appendFontText,
 * which splits it again at simple font tags. Plain parts are unescaped with Html.fromHtml, font
 * bodies get size, colour, bold and link spans, and each image becomes one space carrying an image
 * span. All pieces share one StringBuilder and one list of ranges with offsets into it, and the
 * spans are applied only once the whole text is built; when no range was produced the input is
 * rendered whole by Html.fromHtml.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import com.obvalia.route.Router;
import com.obvalia.statistics.LifecycleTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextHelper {
    public static void setHtmlText(TextView textView, String html) {
        // Uses the view's own context so decoded images use its resources.
        Spanned spanned = HtmlParser.parseHtml(textView.getContext(), html);
        textView.setText(spanned);
    }

    /**
     * Returns null for null, empty or http/https sources, for an empty decode, or when the bytes
     * are not a bitmap; remote images are never fetched.
     */
    private static BitmapDrawable loadBase64Drawable(Context context, String base64String) {
        BitmapDrawable result = null;
        if (base64String == null || base64String.length() == 0
                || base64String.startsWith("http:") || base64String.startsWith("https:")) {
            return result;
        }

        //data:image/png;base64,bse64 string
        String bitmapBase64 = base64String.substring(base64String.indexOf(',')+1);
        // Malformed base64 makes Base64.decode throw IllegalArgumentException, which leaves this
        // method.
        byte[] data = Base64.decode(bitmapBase64, Base64.DEFAULT);
        if (data == null || data.length == 0) {
            return result;
        }

        // The image is treated as 320 dpi and scaled to the screen density, so on a 480-dpi screen
        // a 100-pixel-wide image decodes 150 pixels wide.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inDensity = 320;
        options.inTargetDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null) {
            result = new BitmapDrawable(context.getResources(), bitmap);
            // Bounds are set to the decoded size because LazyImageSpan measures its width from
            // them.
            result.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        return result;
    }

    private static class HtmlParser {

        /**
         * Group 1 captures the src value up to the next quote of either kind; other attributes may
         * come before or after it.
         */
        static Pattern imagePattern = Pattern.compile(
                "<img[^>]+src\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"][^>]*>",
                Pattern.CASE_INSENSITIVE);

        /**
         * Matches only a font tag whose body contains no '<', so a font tag wrapping other tags is
         * not matched and its text ends up unescaped without styling.
         */
        static Pattern fontPattern = Pattern.compile("<font[^>]*>([^<]*)</font>",
                Pattern.CASE_INSENSITIVE);

        /**
         * Accepts only a whole number of pixels inside quotes, e.g. font-size='14px' captures 14.
         */
        static Pattern fontSizePattern = Pattern.compile("font-size\\s*=\\s*['\\\"]\\s*([\\d]+)\\s*px\\s*['\\\"]",
                Pattern.CASE_INSENSITIVE);

        /**
         * Captures up to the next quote, so color='rgb(1,2,3)' yields rgb(1,2,3) for parseColor.
         */
        static Pattern colorPattern = Pattern.compile("color\\s*=[\\s*'\\\"]+([^'\\\"]+)['\\\"]",
                Pattern.CASE_INSENSITIVE);
        /**
         * Only the value bold, in any case, has an effect; see appendStyledText.
         */
        static Pattern stylePattern = Pattern.compile("style\\s*=[\\s*'\\\"]+([^'\\\"]+)['\\\"]",
                Pattern.CASE_INSENSITIVE);
        /**
         * Matches the attribute written with a colon before the equals sign, as in href:='...';
         * the target goes to the router on click.
         */
        static Pattern hrefPattern = Pattern.compile("href:\\s*=[\\s*'\\\"]+([^'\\\"]+)['\\\"]",
                Pattern.CASE_INSENSITIVE);
        /**
         * Same as the plain link attribute but produces an underlined link.
         */
        static Pattern underlineHrefPattern = Pattern.compile("underline-href\\s*=[\\s*'\\\"]+([^'\\\"]+)['\\\"]",
                Pattern.CASE_INSENSITIVE);

        static Spanned parseHtml(Context context, String html) {
            if (html == null || html.length() == 0) {
                return new SpannableString("");
            }

            Matcher imageMatcher = imagePattern.matcher(html);
            StringBuilder textBuffer = new StringBuilder();
            ArrayList<SpanRange> spanRanges = new ArrayList<>();

            // filled is the index in html up to which input has been consumed; text before each
            // image and after the last one goes through appendFontText.
            int filled = 0;
            while (imageMatcher.find()) {
                int start = imageMatcher.start();
                int end = imageMatcher.end();

                if (filled < start) {
                    String subText = html.substring(filled, start);
                    appendFontText(textBuffer, spanRanges, subText);
                }

                // Group 1 is the src value; an image that fails to decode adds nothing to the
                // text.
                if (imageMatcher.groupCount() >= 1) {
                    int imageStart = imageMatcher.start(1);
                    int imageEnd = imageMatcher.end(1);
                    String base64ImageStr = html.substring(imageStart, imageEnd);
                    appendImage(context, textBuffer, spanRanges, base64ImageStr);
                }

                filled = end;
            }

            if (filled != html.length()) {
                String subText = html.substring(filled, html.length());
                appendFontText(textBuffer, spanRanges, subText);
            }

            Spanned spanned;
            // No ranges means no image decoded and no font tag produced a span, so the original
            // string, tags included, goes to Html.fromHtml instead of the stripped buffer.
            if (spanRanges.size() == 0) {
                spanned = Html.fromHtml(html);
            } else {
                spanned = new SpannableString(textBuffer.toString());
                for (int i = 0, count = spanRanges.size(); i < count; i++) {
                    // Offsets were taken from textBuffer as it grew, so they line up with the
                    // final string.
                    SpanRange spanRange = spanRanges.get(i);
                    ((SpannableString) spanned).setSpan(spanRange.span,
                            spanRange.start, spanRange.end,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            return spanned;
        }

        static void appendImage(Context context, StringBuilder textBuffer,
                ArrayList<SpanRange> spanRanges, String base64ImageStr) {
            if (base64ImageStr == null || base64ImageStr.length() == 0) {
                return;
            }

            BitmapDrawable drawable = loadBase64Drawable(context, base64ImageStr);
            if (drawable != null) {
                // The image occupies a single placeholder space: start is the buffer length before
                // the append, so an image after "ab" covers [2,3).
                LazyImageSpan span = new LazyImageSpan(drawable);
                SpanRange spanRange = new SpanRange();
                spanRange.span = span;
                spanRange.start = textBuffer.length();
                spanRange.end = spanRange.start + 1;
                textBuffer.append(' ');
                spanRanges.add(spanRange);
            }
        }

        /**
         * Same scan as parseHtml one level down: unstyled text between font tags is unescaped and
         * appended, and each font tag goes to appendStyledText.
         */
        static void appendFontText(StringBuilder textBuffer,
                ArrayList<SpanRange> spanRanges, String text) {
            if (text == null || text.length() == 0) {
                return;
            }

            Matcher fontMatcher = fontPattern.matcher(text);
            int textFilled = 0;
            while (fontMatcher.find()) {
                int start = fontMatcher.start();
                int end = fontMatcher.end();
                String fontText = text.substring(start, end);

                if (textFilled < start) {
                    String subText = text.substring(textFilled, start);
                    String unescaped = Html.fromHtml(subText).toString();
                    textBuffer.append(unescaped);
                }

                if (fontMatcher.groupCount() >= 1) {
                    // Body bounds are made relative to the matched tag: for <font
                    // color='red'>hi</font> found at offset 10, group 1 spans 28..30 in text,
                    // giving 18..20 within fontText.
                    int relativeStart = fontMatcher.start(1) - start;
                    int relativeEnd = fontMatcher.end(1) - start;
                    appendStyledText(textBuffer, spanRanges,
                            fontText, relativeStart, relativeEnd);
                }

                textFilled = end;
            }

            if (textFilled != text.length()) {
                String subText = text.substring(textFilled, text.length());
                String unescaped = Html.fromHtml(subText).toString();
                textBuffer.append(unescaped);
            }
        }

        static void appendStyledText(StringBuilder textBuffer,
                ArrayList<SpanRange> spanRanges,
                String fontText, int relativeStart, int relativeEnd) {
            // An empty font body adds no text and no spans.
            if (relativeStart >= relativeEnd) {
                return;
            }

            String spanStr = fontText.substring(relativeStart, relativeEnd);
            // Spans are measured on the unescaped body since that is what is appended; &amp;b
            // becomes &b, length 2.
            String unescaped = Html.fromHtml(spanStr).toString();
            // The tag with its body cut out, so attribute patterns never match words in the
            // displayed text.
            String styleStr = fontText.substring(0, relativeStart) +
                    fontText.substring(relativeEnd);
            Matcher fontSizeMatcher = fontSizePattern.matcher(styleStr);
            if (fontSizeMatcher.find() && fontSizeMatcher.groupCount() >= 1) {
                String fontSizeStr = styleStr.substring(fontSizeMatcher.start(1),
                        fontSizeMatcher.end(1));
                // The capture holds only digits; a value too large for int makes parseInt throw
                // NumberFormatException.
                int fontSize = Integer.parseInt(fontSizeStr);
                // true makes the size density-independent, so 14px in the markup becomes 14 dp.
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(fontSize, true);
                SpanRange spanRange = new SpanRange();
                spanRange.span = sizeSpan;
                spanRange.start = textBuffer.length();
                spanRange.end = spanRange.start + unescaped.length();
                spanRanges.add(spanRange);
            }

            // Stays 0 when no colour is given, which ClickableLinkSpan treats as keeping the
            // paint's link colour.
            int color = 0;
            Matcher colorMatcher = colorPattern.matcher(styleStr);
            if (colorMatcher.find() && colorMatcher.groupCount() >= 1) {
                String colorStr = styleStr.substring(colorMatcher.start(1),
                        colorMatcher.end(1));
                // parseColor throws on an unrecognised value, and the exception leaves parseHtml.
                color = parseColor(colorStr);
                ForegroundColorSpan colorSpan =
                        new ForegroundColorSpan(color);
                SpanRange spanRange = new SpanRange();
                spanRange.span = colorSpan;
                spanRange.start = textBuffer.length();
                spanRange.end = spanRange.start + unescaped.length();
                spanRanges.add(spanRange);
            }

            Matcher styleMatcher = stylePattern.matcher(styleStr);
            if (styleMatcher.find() && styleMatcher.groupCount() >= 1) {
                String textStyleStr = styleStr.substring(styleMatcher.start(1),
                        styleMatcher.end(1));
                StyleSpan styleSpan = null;
                // Any other value, such as italic, adds no span.
                if (!TextUtils.isEmpty(textStyleStr) &&
                        textStyleStr.toLowerCase().equals("bold")) {
                    styleSpan = new StyleSpan(Typeface.BOLD);
                }

                if (styleSpan != null) {
                    SpanRange spanRange = new SpanRange();
                    spanRange.span = styleSpan;
                    spanRange.start = textBuffer.length();
                    spanRange.end = spanRange.start + unescaped.length();
                    spanRanges.add(spanRange);
                }
            }

            Matcher hrefMatcher = hrefPattern.matcher(styleStr);
            if (hrefMatcher.find() && hrefMatcher.groupCount() >= 1) {
                final String url = styleStr.substring(hrefMatcher.start(1),
                        hrefMatcher.end(1));
                // The url is captured as final so each span keeps its own target; the route opens
                // from the top activity at click time, not from the TextView's context.
                ClickableLinkSpan linkSpan = new ClickableLinkSpan(
                        new View.OnClickListener() {
                            @Override
                            @AutoClick
                            public void onClick(View v) {
                                ClickTracker.track(v);
                                Router.getInstance().open(LifecycleTracker.getInstance().getTopActivity(),
                                        url);
                            }
                        },
                        false,
                        color);
                SpanRange spanRange = new SpanRange();
                spanRange.span = linkSpan;
                spanRange.start = textBuffer.length();
                spanRange.end = spanRange.start + unescaped.length();
                spanRanges.add(spanRange);
            }

            Matcher underlineHrefMatcher = underlineHrefPattern.matcher(styleStr);
            // A tag carrying both link attributes gets two link spans over the same text.
            if (underlineHrefMatcher.find() && underlineHrefMatcher.groupCount() >= 1) {
                final String url = styleStr.substring(underlineHrefMatcher.start(1),
                        underlineHrefMatcher.end(1));
                ClickableLinkSpan linkSpan = new ClickableLinkSpan(
                        new View.OnClickListener() {
                            @Override
                            @AutoClick
                            public void onClick(View v) {
                                ClickTracker.track(v);
                                Router.getInstance().open(LifecycleTracker.getInstance().getTopActivity(),
                                        url);
                            }
                        },
                        true,
                        color);
                SpanRange spanRange = new SpanRange();
                spanRange.span = linkSpan;
                spanRange.start = textBuffer.length();
                spanRange.end = spanRange.start + unescaped.length();
                spanRanges.add(spanRange);
            }

            // Appended last so every span above starts at the buffer length from before this text;
            // all spans of one tag cover the same range.
            textBuffer.append(unescaped);
        }

        /**
         * rgb and rgba values are split after removing the letters r, g, b, a, brackets and
         * spaces: rgba(10, 20, 30, 0.5) gives 10, 20, 30, 0.5 and alpha (int)(255 * 0.5) = 127.
         * Anything else goes to Color.parseColor, which throws IllegalArgumentException for an
         * unknown value.
         */
        static int parseColor(String colorStr) {
            colorStr = colorStr.trim();
            int color;
            if (colorStr.startsWith("rgb")) {
                String[] segments = colorStr.replaceAll("[rgba\\(\\)\\s]", "")
                        .split(",");
                if (segments.length != 3 && segments.length != 4) {
                    throw new IllegalArgumentException("Unknown color:"
                            + colorStr + "segment count: " + segments.length);
                }
                // A non-numeric channel makes parseInt throw NumberFormatException.
                int r = Integer.parseInt(segments[0]);
                int g = Integer.parseInt(segments[1]);
                int b = Integer.parseInt(segments[2]);
                int a = 255;
                if (segments.length == 4) {
                    a = (int) (255 * Double.parseDouble(segments[3]));
                    // Only the upper bound is clamped, so an alpha of 1.5 gives 255.
                    a = (a > 255) ? 255 : a;
                }
                color = Color.argb(a, r, g, b);
            } else {
                color = Color.parseColor(colorStr);
            }
            return color;
        }

        /**
         * One pending span with start and end offsets into the shared text buffer, end exclusive.
         */
        static class SpanRange {
            Object span;
            int start;
            int end;
        }
    }

    /**
     * Image span that takes its width from the drawable bounds, keeps the line's text metrics, and
     * draws the image centred on the text.
     */
    private static class LazyImageSpan extends ImageSpan {
        /**
         * Held weakly, so once the drawable is collected it is fetched again from getDrawable.
         */
        private WeakReference<Drawable> cachedDrawable;

        public LazyImageSpan(Drawable d) {
            super(d);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            Drawable d = resolveDrawable();
            Rect rect = d.getBounds();
            // Copies the paint's metrics into fm so the line keeps the text height instead of
            // growing to the image height.
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                fm.ascent = fmPaint.ascent;
                fm.descent = fmPaint.descent;
                fm.top = fmPaint.top;
                fm.bottom = fmPaint.bottom;
            }

            // Bounds start at 0, so the right edge equals the bitmap width.
            return rect.right;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, @NonNull Paint paint) {
            Drawable d = resolveDrawable();
            // save and restore keep the translation from leaking into later drawing on the same
            // canvas.
            canvas.save();
            int transY = 0;
            int drawableHeight = d.getIntrinsicHeight();
            int fontAscent = paint.getFontMetricsInt().ascent;
            int fontDescent = paint.getFontMetricsInt().descent;
            int fontTop = paint.getFontMetricsInt().top;
            // Centres the image between ascent and descent around the baseline y; with ascent -40,
            // descent 10, height 30 and baseline 100 this gives (50 - 30) / 2 - 40 + 100 = 70.
            transY = ((fontDescent - fontAscent - drawableHeight) / 2)
                    + fontAscent + y;//centre
            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
        }

        /**
         * Reuses the cached drawable while it is still reachable, otherwise asks getDrawable again
         * and caches that.
         */
        private Drawable resolveDrawable() {
            WeakReference<Drawable> ref = cachedDrawable;
            Drawable d = null;
            if (ref != null) {
                d = ref.get();
            }
            if (d == null) {
                d = getDrawable();
                cachedDrawable = new WeakReference<>(d);
            }

            return d;
        }
    }
}

/*
 * Helpers for URL strings and links shown in text: checks for URLs, builds image URLs, pulls IDs
 * out of card, feedback, chart and YouTube links, and opens links in Custom Tabs. autoLink marks
 * each pattern match in a TextView with a SensibleUrlSpan and a color span, and installs
 * TextViewSensibleLinkMovementMethod. On ACTION_UP, that movement method records whether the touch
 * hit a span whose URL fully matches the pattern. The TextView's click listener then reads that
 * recorded state through notifyOnLinkClick to call either onLinkClicked or onClicked.
 */
package pro.theboard.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.theboard.BoardApp;

import timber.log.Timber;

public class UrlUtils {

    @Deprecated
    public static boolean hasUrl(String value) {
        return value.contains("http://") || value.contains("https://") || value.contains("www.");
    }

    @Deprecated
    public static String transformStringForUrl(String value) {
        // For example "[a, b]" becomes "a,b": comma-space pairs lose the space, then every square
        // bracket is removed.
        value = value.replaceAll(", ", ",");
        value = value.replaceAll("[\\[\\]]", "");
        return value;
    }

    /**
     * The whole text is URL-encoded as UTF-8. Text not starting with "http" gets the images base
     * URL in front, for example "a b.png" becomes the base followed by "a+b.png". Text starting
     * with "http" is returned encoded with no base added.
     */
    public static String createUrl(String text) {
        String imageUrl = "";
        try {
            imageUrl = URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!text.startsWith("http")) {
            imageUrl = getImagesUrl().concat(imageUrl);
        }
        Timber.d("imageURL:%s", imageUrl);

        return imageUrl;
    }

    private static String getImagesUrl() {
        return "https://images.example";
    }

    /**
     * Removes the deep-link scheme string and every "magic", then drops the first four characters.
     * It throws if fewer than four characters remain.
     */
    public static String parseLinkToken(Resources resources, String url) {
        return url.replace(Sydalio.getStringNoDefaultValue(resources, R.string.deep_link_scheme),
                "").replace("magic", "").substring(4);
    }

    /**
     * Delegates to GalleryMediaRetriever.getPath, using the application context.
     */
    public static String getFilePathFromProvider(Uri uri) {
        return getFilePathFromProviderForKitKat(uri);
    }

    private static String getFilePathFromProviderForKitKat(Uri uri) {
        return GalleryMediaRetriever.getPath(BoardApp.Companion.getContext(), uri);
    }

    /**
     * Reads the "_data" column of the first row returned for the URI; the finally block closes the
     * cursor on both the return and the throw paths.
     */
    private static String getFilePathFromProviderForPreKitKat(Uri uri) {

        Cursor cursor = null;
        try {
            String column = "_data";
            String[] projection = {column};

            cursor = BoardApp.Companion.getContext()
                    .getContentResolver()
                    .query(uri, projection, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(column);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Newlines count as spaces when the text is split into words. autoLink runs once for each word
     * that hasUrl accepts and rescans the whole text each time. Text with no such word stays plain
     * and gets no link handling.
     */
    public static void setAutoLink(TextView textView, String text, OnClickListener listener) {
        if (textView == null || TextUtils.isEmpty(text)) {
            return;
        }

        Sydalio.setText(textView, text);
        String[] split = text.replaceAll("\n", " ").split(" ");
        for (String word : split) {
            if (UrlUtils.hasUrl(word)) {
                UrlUtils.autoLink(textView, listener);
            }
        }
    }

    public static void autoLink(TextView textView, OnClickListener listener) {
        autoLink(textView, listener, null, R.color.login_privacy_color);
    }

    /**
     * An empty or null pattern selects URL_PATTERN. colorRes is resolved against the application
     * context for each match.
     */
    public static void autoLink(TextView textView, OnClickListener listener, String pattern, int colorRes) {
        String text = textView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Spannable spannable = new SpannableString(text);
        Pattern linkPattern = TextUtils.isEmpty(pattern) ? URL_PATTERN : Pattern.compile(pattern);

        Matcher matcher = linkPattern.matcher(text);
        while (matcher.find()) {

            int offset = 0;
            // With several groups, group 1 is linked, which for URL_PATTERN is the whole URL. A
            // pattern with one group or none links the whole match (group 0).
            if (matcher.groupCount() > 1) {
                offset = 1;
            }

            int matchStart = matcher.start(offset);
            int matchEnd = matcher.end(offset);

            spannable.setSpan(new SensibleUrlSpan(matcher.group(offset), linkPattern), matchStart,
                    matchEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BoardApp.Companion.getContext(), colorRes)), matchStart, matchEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The SPANNABLE buffer type keeps the spans so the movement method can find them.
        Sydalio.setText(textView, spannable, TextView.BufferType.SPANNABLE);
        TextViewSensibleLinkMovementMethod movementMethod = new TextViewSensibleLinkMovementMethod();
        textView.setMovementMethod(movementMethod);

        if (listener != null) {
            // With no listener, no click listener is set, and a link hit changes only the movement
            // method's state.
            textView.setOnClickListener(view -> notifyOnLinkClick(movementMethod, listener));
        }
    }

    /**
     * This method triggers onLinkClicked if click was on valid link and
     * onClicked if click was on just clickable area and not over the link.
     *
     * @param movementMethod stores the click state
     * @param listener passed listener to perform proper callbacks
     */
    private static void notifyOnLinkClick(TextViewSensibleLinkMovementMethod movementMethod, OnClickListener listener) {
        if (movementMethod.isLinkClicked()) {
            final String url = movementMethod.getClickedLink();

            String httpPattern = "http://";

            listener.onLinkClicked(url.contains("http") ? url : httpPattern.concat(url));
        } else {
            listener.onClicked();
        }
    }

    /**
     * Matches http, https or ftp followed by "://" and a run of URL characters. Group 1 spans the
     * whole URL.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))");

    private static class TextViewSensibleLinkMovementMethod extends LinkMovementMethod {

        private boolean mLinkClicked;

        private String mClickedLink;

        /**
         * Only ACTION_UP is examined, and it clears the previous result first. The touch point is
         * shifted by the padding and the scroll to find the character offset under the finger, and
         * the spans at that offset are looked up. Other actions, and an ACTION_UP that misses
         * every span, go to the superclass, and false is returned.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                resetState();

                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // Spans in the buffer are expected to be the SensibleUrlSpan instances that
                    // autoLink adds.
                    SensibleUrlSpan sensibleUrlSpan = (SensibleUrlSpan) link[0];
                    boolean result = sensibleUrlSpan.onClickSpan(widget);
                    mLinkClicked = result;
                    mClickedLink = sensibleUrlSpan.getURL();
                    return result;
                }
            }

            super.onTouchEvent(widget, buffer, event);
            return false;
        }

        private void resetState() {
            mLinkClicked = false;
            mClickedLink = null;
        }

        public boolean isLinkClicked() {
            return mLinkClicked;
        }

        public String getClickedLink() {
            return mClickedLink;
        }
    }

    static class SensibleUrlSpan extends URLSpan {

        private Pattern mPattern;

        public SensibleUrlSpan(String url, Pattern pattern) {
            super(url);
            mPattern = pattern;
        }


        /**
         * True only when the whole URL matches the pattern, not just part of it.
         */
        public boolean onClickSpan(View view) {
            return mPattern.matcher(getURL()).matches();
        }

    }

    public interface OnClickListener {
        void onClicked();

        void onLinkClicked(String link);
    }

    /**
     * The URL only has to contain the card host string somewhere; empty or null input gives false.
     */
    public static boolean isCardLink(String url) {
        final String cardHost = Sydalio.getStringNoDefaultValue(BoardApp.Companion.getContext().getResources(), R.string.card_host);
        return !TextUtils.isEmpty(url) && url.contains(cardHost);
    }

    public static boolean isFeedbackLink(String url) {
        final String host = Sydalio.getStringNoDefaultValue(BoardApp.Companion.getContext().getResources(), R.string.feedbacks_host);
        return !TextUtils.isEmpty(url) && url.contains(host);
    }

    public static String parseCardLink(String url) {
        if (url != null) {
            Uri path = Uri.parse(url);
            return path.getLastPathSegment();
        } else {
            return "";
        }
    }

    /**
     * Returns -1 for null input, a missing last segment or a segment that is not an integer; for
     * example ".../feedback/42" gives 42.
     */
    public static int parseFeedbackLink(String url) {
        if (url == null) {
            return -1;
        }
        Uri path = Uri.parse(url);
        url = path.getLastPathSegment();

        try {
            return Integer.parseInt(url);
        } catch(NumberFormatException e) {
            return -1;
        }
    }

    public static String parseChartCardLink(String url) {
        if (url == null) {
            return "";
        }
        Uri path = Uri.parse(url);
        return path.getLastPathSegment();
    }

    /**
     * A case-sensitive substring check for "CHART".
     */
    public static boolean isCardChartLink(String url) {
        return !TextUtils.isEmpty(url) && url.contains("CHART");
    }

    public static String parseYouTubeURL(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return "";
        }

        if (videoUrl.contains("www.youtube.com")) {
            videoUrl = videoUrl.replace("https://www.youtube.com/watch?v=", "");
        } else if (videoUrl.contains("youtu.be")) {
            videoUrl = videoUrl.replace("https://youtu.be/", "");
        }

        final int idxAnd = videoUrl.indexOf("&");
        final int idxQuest = videoUrl.indexOf("?");
        // Cuts at '&' when it is not at index 0 and comes before any '?'; otherwise at '?', if
        // present.
        int idx = idxAnd > 0 && (idxQuest == -1 || idxAnd < idxQuest) ? idxAnd : idxQuest;
        if (idx != -1) {
            return videoUrl.substring(0, idx);
        }

        return videoUrl;
    }

    public static void openLinkCustomTabs(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {

            final CustomTabsIntent.Builder chromeTabsBuilder = new CustomTabsIntent.Builder();
            chromeTabsBuilder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.application_color));
            chromeTabsBuilder.setToolbarColor(Color.WHITE);
            chromeTabsBuilder.setShowTitle(true);
            chromeTabsBuilder.enableUrlBarHiding();

            final CustomTabsIntent customTabsIntent = chromeTabsBuilder.build();

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            try {
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } catch (ActivityNotFoundException ex) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

}

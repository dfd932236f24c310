/*
 * Stand-in for Google Places' AutocompletePrediction (not served here): one suggestion for a
 * query: the place's id, its name (primary text) and address (secondary text). The texts come
 * with the given style set on every part that matches a word of the query.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final List<String> queryWords;

    /** Made by the stand-in PlacesClient for a place that matched the query. */
    public AutocompletePrediction(String placeId, String primaryText, String secondaryText,
                                  List<String> queryWords) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.queryWords = new ArrayList<>(queryWords);
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return highlight(primaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return highlight(secondaryText, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return highlight(primaryText + ", " + secondaryText, matchStyle);
    }

    @Override
    public String toString() {
        return primaryText + ", " + secondaryText;
    }

    /** A null style gives plain text. */
    private SpannableString highlight(String text, CharacterStyle style) {
        SpannableString result = new SpannableString(text);
        if (style == null) {
            return result;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : queryWords) {
            int from = lower.indexOf(word);
            while (from >= 0) {
                result.setSpan(CharacterStyle.wrap(style), from, from + word.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = lower.indexOf(word, from + word.length());
            }
        }
        return result;
    }
}

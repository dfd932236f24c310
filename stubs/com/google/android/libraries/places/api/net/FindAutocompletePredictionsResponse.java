/*
 * Stand-in for Google Places' FindAutocompletePredictionsResponse (not served here): the
 * suggestions found for a query, best first.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FindAutocompletePredictionsResponse {

    private final List<AutocompletePrediction> predictions;

    FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions) {
        this.predictions = Collections.unmodifiableList(new ArrayList<>(predictions));
    }

    public List<AutocompletePrediction> getAutocompletePredictions() {
        return predictions;
    }
}

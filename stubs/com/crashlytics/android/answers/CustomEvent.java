// Stand-in for Crashlytics Answers (not served here): a named analytics event with its attributes, kept in memory.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.name = eventName;
    }

    /**
     * No null, length or count limits, unlike Answers.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CustomEvent{name=" + name + ", attributes=" + attributes + "}";
    }
}

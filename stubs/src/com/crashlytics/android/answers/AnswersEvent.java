// Stand-in for Crashlytics Answers (an outside analytics service): plain stand-in, no service behind it.
// Common part of the events below: the event's name and the attributes put on it, for the log line.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {
    final String name;
    final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        this.name = name;
    }

    void put(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}

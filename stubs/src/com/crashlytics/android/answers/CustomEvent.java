// Stand-in for Crashlytics Answers (an outside analytics service): plain stand-in, no service behind it.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {
    public CustomEvent(String eventName) {
        super(eventName);
    }
}

// Stand-in for Crashlytics Answers (an outside analytics service): plain stand-in, no service behind it.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent {
    public SearchEvent() {
        super("search");
    }

    public SearchEvent putQuery(String query) {
        put("query", query);
        return this;
    }
}

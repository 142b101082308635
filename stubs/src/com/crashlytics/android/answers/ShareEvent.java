// Stand-in for Crashlytics Answers (an outside analytics service): plain stand-in, no service behind it.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent {
    public ShareEvent() {
        super("share");
    }

    public ShareEvent putMethod(String method) {
        put("method", method);
        return this;
    }

    public ShareEvent putContentName(String contentName) {
        put("contentName", contentName);
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        put("contentType", contentType);
        return this;
    }
}

// Stand-in for Crashlytics Answers (an outside analytics service): plain stand-in, no service behind it.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {
    public ContentViewEvent() {
        super("contentView");
    }

    public ContentViewEvent putContentName(String contentName) {
        put("contentName", contentName);
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        put("contentType", contentType);
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        put("contentId", contentId);
        return this;
    }
}

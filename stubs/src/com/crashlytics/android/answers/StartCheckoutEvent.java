// Stand-in for Crashlytics Answers (an outside analytics service): plain stand-in, no service behind it.
package com.crashlytics.android.answers;

public class StartCheckoutEvent extends AnswersEvent {
    public StartCheckoutEvent() {
        super("startCheckout");
    }

    public StartCheckoutEvent putItemCount(int itemCount) {
        put("itemCount", itemCount);
        return this;
    }
}

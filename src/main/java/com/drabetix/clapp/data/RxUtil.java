package com.drabetix.clapp.data;

import rx.Subscription;

public final class RxUtil {

    private RxUtil() {
    }

    /**
     * Unsubscribes a subscription that may be null or already finished.
     */
    public static void safeUnsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}

package com.drabetix.clapp.ui.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.drabetix.clapp.R;
import com.drabetix.clapplib.Ad;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the ad screen tests share: the stub's listings, opening an ad page, waiting for the app's background work. */
public final class AdPages {
    /** Stub listings (stubs/server/data/listings.json): a bike with images, phone, e-mail and map; a deleted one. */
    public static final String TREK = "https://sfbay.craigslist.org/eby/bia/7012340001.html";
    public static final String DELETED = "https://sfbay.craigslist.org/eby/bia/7012340020.html";

    private AdPages() {
    }

    /** An ad known by its link only, before its page is fetched. */
    public static Ad partialAd(String url) {
        return new Ad.Builder().adUrl(url).title("").datePosted(0L).description("").price("").status("").build();
    }

    /** Opens the ad screen (AdActivity) on one ad and waits until its page has loaded or failed. */
    public static AdActivity open(Ad ad) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtras(ad.toBundle());
        final AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress_bar) != null
                && activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    /** Clicks a view as a tap does; ButterKnife takes one click per turn of the main looper. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fetches run on other threads. The clock moves
     * on too, as Picasso's dispatcher hands over its results after a delay.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Installs a (pretend) app that handles the filter's intents. */
    public static ComponentName installApp(String name, IntentFilter filter) {
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }
}

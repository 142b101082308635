package com.drabetix.clapp.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.data.RxUtil;
import com.drabetix.clapp.ui.ad.AdActivity;
import com.drabetix.clapp.ui.adlist.AdCollectionActivity;
import com.drabetix.clapp.ui.util.ActivityHelper;
import com.drabetix.clapplib.CraigslistUrl;

import okhttp3.HttpUrl;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Routes a link given as the intent data. With the "redirect" extra false the link opens in
 * another app (the browser). Otherwise (the default, and links from other apps) a craigslist ad or
 * search link opens the app's own ad or results screen, and anything else goes to the browser.
 */
public class UrlHandlerActivity extends AppCompatActivity {
    Subscription parseSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();
        boolean redirect = getIntent().getBooleanExtra("redirect", true);
        HttpUrl url = (uri == null) ? null : HttpUrl.parse(uri.toString());

        if (url == null) {
            finish();
        } else if (redirect && url.host().endsWith("craigslist.org")) {
            parseSubscription = CraigslistUrl.parseUriObservable(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(new SingleSubscriber<CraigslistUrl.ParseResult>() {
                        @Override
                        public void onSuccess(CraigslistUrl.ParseResult result) {
                            switch (result.getResult()) {
                                case Ad:
                                    startActivity(new Intent(UrlHandlerActivity.this, AdActivity.class)
                                            .putExtras(result.getAd().toBundle()));
                                    finish();
                                    break;
                                case Search:
                                    startActivity(new Intent(UrlHandlerActivity.this, AdCollectionActivity.class)
                                            .putExtras(result.getSearchCriteria().asBundle()));
                                    finish();
                                    break;
                                default:
                                    openInBrowser(uri);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            openInBrowser(uri);
                        }
                    });
        } else {
            openInBrowser(uri);
        }
    }

    /**
     * Leaves this app out, so a craigslist link does not come back here. With several apps the
     * chooser sheet needs this activity until one is picked; onStop then finishes it.
     */
    void openInBrowser(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        int apps = ActivityHelper.getInfoForIntent(intent, Clapp.getPackageName()).size();
        ActivityHelper.startActivityExcludingPackage(this, null, "Open Using", intent);
        if (apps <= 1) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxUtil.safeUnsubscribe(parseSubscription);
    }
}

/*
 * Builds two shared OkHttp clients and hands one out for each caching mode. initialize must run
 * before getClient, because both static fields stay null until it does. On the caching client, the
 * network interceptor overwrites the cache headers of every response so the disk cache keeps pages
 * for MAX_AGE seconds and may serve them stale for up to MAX_STALE. Both clients replace any
 * User-Agent with a fixed one.
 */
package com.drabetix.clapplib;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class HttpConnectionHelper {

	/**
	 * getClient compares the enum constants themselves, not their int values.
	 */
	public enum Caching {
		Enabled(0),
		Disabled(1);

		private int value;

		Caching(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	private static OkHttpClient regularClient;
	private static OkHttpClient cacheClient;

	/**
	 * Both are in seconds: 7200 is two hours and 86400 one day. They are non-final, so both
	 * interceptor headers follow any change to them.
	 */
	static int MAX_AGE = 7200;
	static int MAX_STALE = 86400;

	/**
	 * cacheSize is in bytes and defaultTimeout in milliseconds. Calling this again replaces both
	 * clients, each with a new connection pool.
	 */
	public static void initialize(File cacheLocation, int cacheSize, int defaultTimeout) {
		cacheClient = new OkHttpClient().newBuilder()
				.cache(new Cache(cacheLocation, cacheSize))
				.retryOnConnectionFailure(true)
				.connectTimeout(defaultTimeout, TimeUnit.MILLISECONDS)
				.connectionPool(new ConnectionPool(6, 30000L, TimeUnit.MILLISECONDS))
				.addInterceptor(new UserAgentInterceptor())
				.addNetworkInterceptor(new NetworkInterceptor())
				.build();

		regularClient = new OkHttpClient().newBuilder()
				.connectTimeout(defaultTimeout, TimeUnit.MILLISECONDS)
				.connectionPool(new ConnectionPool(2, 30000L, TimeUnit.MILLISECONDS))
				.addInterceptor(new UserAgentInterceptor())
				.retryOnConnectionFailure(true)
				.build();
	}

	/**
	 * Any value other than Enabled, including null, selects the uncached client.
	 */
	public static OkHttpClient getClient(Caching caching) {
		return caching == Caching.Enabled ? cacheClient : regularClient;
	}

	/**
	 * This is an implementation of an OkHttp Interceptor that sets the user agent on all requests.
	 */
	public static class UserAgentInterceptor implements Interceptor {

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain
					.request()
					.newBuilder()
					.removeHeader("User-Agent") //if network code sets another user agent we replace it with our own
					.addHeader("User-Agent", "Postings for Android")
					.build();
			return chain.proceed(request);
		}

	}

	/**
	 * This is an implementation of OkHttp Interceptor that changes the response so that
	 * we can set a default cache expires value for all responses.
	 */
	public static class NetworkInterceptor implements Interceptor {

		DateFormat httpDateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.US );

		/**
		 * Pins the formatter to GMT, the zone HTTP dates are written in.
		 */
		public NetworkInterceptor() {
			httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		@Override
		public Response intercept(Chain chain) throws IOException {

			Timber.i(chain.request().url().toString());

			return chain.proceed(chain.request())
					.newBuilder()
					.removeHeader("Pragma")
					.removeHeader("Age")
					.header("Cache-Control", String.format("max-age=%d, max-stale=%d", MAX_AGE, MAX_STALE))
					.header("Expires", getExpires())
					.build();
		}

		/**
		 * Synchronized because SimpleDateFormat keeps internal state and one interceptor instance
		 * serves every call on the client. For example, a response handled at 12:00:00 GMT gets an
		 * Expires of 14:00:00 GMT.
		 */
		synchronized String getExpires() {
			Calendar expires = new GregorianCalendar();
			expires.add(Calendar.SECOND, MAX_AGE);
			return httpDateFormat.format(expires.getTime());
		}
	}

}

/*
 * Fetches an RSS search feed over HTTP and turns each item element into an Ad, acting as its own
 * SAX content handler. search() resets the error and the collection, follows at most one redirect
 * and maps non-200 responses to errors. It then streams the body through a filtering reader into
 * the parser, which calls startElement, characters and endElement back on this same object. Those
 * callbacks share the in* flags, the per-item fields and the text buffer, so one instance must not
 * parse two feeds at once. At each closing item tag the collected fields become an Ad, whose title
 * parseTitle splits into title, price and location before it joins the collection; failures are
 * kept rather than thrown and read back through getError.
 */
package com.drabetix.clapplib;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.drabetix.clapplib.exceptions.BlockedIPException;
import com.drabetix.clapplib.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import timber.log.Timber;

public class RssHandler extends DefaultHandler implements AdSearchInterface {
	/**
	 * Capacity handed to the AdCollection created for each fetched page.
	 */
	private static final int MAX_ITEMS = 100;
	/**
	 * parseTitle only splits off a parenthesised location when '(' sits after this index, so a
	 * short title such as "Bed (Ames)", with '(' at index 4, stays whole.
	 */
	private static final int MIN_TITLE_LENGTH = 5;
	
	// State keeping variables   
	private boolean inItem = false;     
	/**
	 * Each flag is set by its start tag inside an item and cleared by the matching end tag;
	 * characters() buffers text only while one is set.
	 */
	private boolean inTitle = false; 
	private boolean inLink = false; 
	private boolean inDate = false;
	private boolean inDesc = false;
 
	/**
	 * Per-item values filled by endElement and cleared at every item start tag, so an item lacking
	 * an element builds an Ad with null there.
	 */
	String title = null;
	String adurl = null;
	DateTime date = null;
	String imageUrl = null;
	String description = null;
	private AdCollection ads = null;
	/**
	 * Text of the current element; replaced with a fresh builder at every start and end tag.
	 */
	private StringBuilder sb = new StringBuilder();

	/**
	 * Set by search() on any failure and cleared when it starts; null means the last call
	 * succeeded.
	 */
	private Throwable error = null;
	@Override
	public Throwable getError() {
		return error;
	}
	
	@SuppressLint("SimpleDateFormat")
	public RssHandler() {
	}
	
	@Override
	public AdCollection search(final HttpUrl searchUrl) {
		// Resetting both lets one instance serve successive page requests, as the paging loop in
		// SearchRequest does.
		this.error = null;
		this.ads = null;
		
		Request request = new Request.Builder()
				.url(searchUrl)
				.build();
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
	
			XMLReader xr = sp.getXMLReader();
			// the feed needs no external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// keep the parser's defaults when the features are not supported
			}
			// This object receives the parse callbacks, so the fields above are written during
			// xr.parse.
			xr.setContentHandler(this);
	
			Response response = HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Disabled)
					.newCall(request)
					.execute();
			int responseCode = response.code();
	        
			// Only one redirect hop is followed; if the second response is also a redirect, or the
			// redirect has no usable location, it falls into the non-200 handling below.
			if ((responseCode == 301 || responseCode == 302 || responseCode == 307)) {
				// handle redirect
				Headers headers = response.headers();
				String location = headers.get("Location");
				HttpUrl newSearchUrl = makeNewLocationUrl(searchUrl, location);
				if (newSearchUrl != null) {
					request = new Request.Builder()
							.url(newSearchUrl)
							.build();

					response.close();
					response = HttpConnectionHelper.getClient(HttpConnectionHelper.Caching.Disabled)
							.newCall(request)
							.execute();
					responseCode = response.code();
				}
			}

            if (responseCode != HttpURLConnection.HTTP_OK) {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // The 403 body is scanned for e-mail addresses; when one is found the
                        // error becomes a BlockedIPException carrying the first.
                        List<String> email = HtmlUtils.findEmails(response.body().string());
                        if (email.size() > 0)
                            this.error = new BlockedIPException(email.get(0));
                        else
                            this.error = new UnexpectedResponseException(responseCode, "Fatal error contacting Craigslist");
                        return null;

                    default:
                        response.close();
                        this.error = new UnexpectedResponseException(responseCode, "Fatal error contacting CraigsList.");
                        return null;
                }
            }
	        
	        InputStream inputStream = response.body().byteStream();
	        if (inputStream == null) {
	        	this.error = new Exception("Unexpected response from Craigslist");
	        	return null;
	        }

            XmlFilterReader xmlFilterReader = new XmlFilterReader(new InputStreamReader(inputStream));
			InputSource inputSource = new InputSource(xmlFilterReader);
            inputSource.setEncoding("ISO-8859-1"); // force encoding to latin-1
			
			// The collection is created only here, so every early return above leaves ads null.
			this.ads = new AdCollection(MAX_ITEMS);
            xr.parse(inputSource);
		} catch (ParserConfigurationException | SAXException e) {
			String errorString = "Unable to decipher Craigslist response, PLEASE report your search request and this error to support@app-support.example.";
			if (e.getLocalizedMessage() != null) {
				errorString += " (" + e.getMessage() + ")";
			}			
			this.error = new Throwable(errorString);
			
			Timber.e(Log.getStackTraceString(e));
		} catch (IllegalStateException ex) {	
			String errorString = "Bad search attempt, PLEASE report your search request and this error to support@app-support.example.";
			if (ex.getLocalizedMessage() != null) {
				errorString += " (" + ex.getMessage() + ")";
			}			
			this.error = new Throwable(errorString);
			
			Timber.e(Log.getStackTraceString(ex));
		} catch (IOException ex) {
			String errorString = "Unable to contact Craigslist, the network or the craigslist.org website may be unavailable.";
			if (ex.getLocalizedMessage() != null) {
				errorString += " (" + ex.getMessage() + ")";
			}			
			this.error = new Throwable(errorString);
			
			Timber.e(Log.getStackTraceString(ex));
		}
		
		return this.ads;
	}

	/**
	 * The redirect target keeps the original host when its own host is empty. Spaces in its query
	 * become '+', so "q=red bike" is sent as "q=red+bike". A missing or unreadable location gives
	 * null.
	 */
	private HttpUrl makeNewLocationUrl(final HttpUrl originalUrl, final String location) {
		// resolve makes a relative Location absolute against the original URL; a location it
		// cannot resolve gives null.
		HttpUrl newSearchUrl = location == null ? null : originalUrl.resolve(location);
		if (newSearchUrl == null)
			return null;
		
		String host;
		if (TextUtils.isEmpty(newSearchUrl.host())) {
			host = originalUrl.host();
		} else {
			host = newSearchUrl.host();
		}

		String s =  TextUtils.isEmpty(newSearchUrl.query()) ? "" : newSearchUrl.query().replaceAll(" ", "+");
		return newSearchUrl.newBuilder()
				.host(host)
				.query(s)
				.build();
	}	
	
	/**
	 * Mutable result of parseTitle; every field starts empty rather than null.
	 */
	private class TitleElements {
		public String Title = "";
		public String Price = "";
		public String Location = "";
	}
	
	
	/**
	 * Splits a feed title into text, price and location by searching for separators from the end;
	 * fields not found stay empty, and a blank title returns all three empty.
	 */
	private TitleElements parseTitle(String title, final Category category) {
		// Title Format: 
		// "title" = Main title text
		// "$99" = Price
		// "(city)" = Location
		// Category class 1 may end in a price without a location
		
		TitleElements titleElements = new TitleElements();

		String s = title.trim();
		if (s.length() <= 0)
			return titleElements;

		titleElements.Title = s;
		titleElements.Location = "";
		titleElements.Price = "";

		// For these personals codes the part after the last '-' holds price and location. For
		// "Coffee chat - 30 (Uptown)" it is "30 (Uptown)", so Location is "Uptown", Price gets
		// what follows ')', here empty, and Title keeps the full string. Without a '(' after index
		// 0 the whole remainder becomes Price.
		if (category.categoryClass() == Categories.CATEGORY_PERSONALS && (category.code().equalsIgnoreCase("CAS") ||
				category.code().equalsIgnoreCase("MIS") || category.code().equalsIgnoreCase("STP") ||
				category.code().equalsIgnoreCase("MSR"))) {
			int titleTerminator = s.lastIndexOf('-');
			if (titleTerminator > 0) {
				String priceLocation = s.substring(titleTerminator + 1).trim();
				int locTerm = priceLocation.lastIndexOf(')');
				int locInit = priceLocation.indexOf('(');
				if (locTerm > 0 && locInit > 0 && locTerm > locInit) {
					titleElements.Location = priceLocation.substring(locInit + 1, locTerm);
					titleElements.Price = priceLocation.substring(locTerm + 1, priceLocation.length());
					return titleElements;
				} else {
					titleElements.Price = priceLocation;
					return titleElements;
				}
			}
		}
		
		// The general form ends in "(location)" optionally followed by a price. For "Mountain bike
		// (Portland) $200", '(' is at 14, so Location is "Portland", Price "$200" and Title
		// "Mountain bike", the character just before '(' being dropped as the separating space.
		int locationTerminator = s.lastIndexOf(')');
		
		if (locationTerminator > 0) {
			int locationInitiator = s.lastIndexOf('(', locationTerminator);
			if (locationInitiator > 0 && locationTerminator > locationInitiator && locationInitiator > MIN_TITLE_LENGTH) {
				titleElements.Location = s.substring(locationInitiator + 1, locationTerminator);
				titleElements.Price = s.substring(locationTerminator + 1).trim();
				titleElements.Title = s.substring(0, locationInitiator - 1);
			}
		} else {
			// Reached only when there is no ')': a for-sale title ending in a digit has its last
			// word taken as the price, so "Desk lamp 15" gives Title "Desk lamp" and Price "15".
			if (category.categoryClass() == Categories.CATEGORY_FORSALE) 
			{
				char last = s.charAt(s.length() - 1);
				if (Character.isDigit(last)) {
					int titleTerminator = s.lastIndexOf(' ');
					if (titleTerminator > 0) { 
						titleElements.Price = s.substring(titleTerminator+1).trim();
						titleElements.Title = s.substring(0, titleTerminator);
					}
				}
			}
		}

		return titleElements;
	}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts){    
		String trimmed = name.trim();
		// A new buffer at every start tag discards text gathered for any enclosing element.
		this.sb = new StringBuilder();
		// An item start clears all per-item state so no value leaks from the previous item.
		if (trimmed.equals("item")){    
			this.inItem = true; 
			this.inTitle = false;    
			this.inLink = false;
		    this.inDate = false;
		    this.inDesc = false;
		    this.title = null;
		    this.adurl = null;
		    this.date = null;
		    this.imageUrl = null;
		    this.description = null;
		} else if (this.inItem) {
			if (trimmed.equals("title")){
				this.inTitle = true;    
			} else if (trimmed.equalsIgnoreCase("link")) {
				this.inLink = true;
			} else if (trimmed.equalsIgnoreCase("date")) {
				this.inDate = true;
			} else if (trimmed.equalsIgnoreCase("description")) {
				this.inDesc = true;
			} else if (trimmed.equalsIgnoreCase("enclosure")) {
				// The image comes from the enclosure's resource attribute, not from element text;
				// an empty value keeps any earlier one.
				String url = atts.getValue("resource");
				if (!TextUtils.isEmpty(url)) {
					this.imageUrl = url;
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {  
		// The parser may deliver one element's text in several chunks, so they are appended rather
		// than assigned.
		if (this.inTitle||this.inLink||this.inDesc||this.inDate) {
			this.sb.append(ch, start, length);    
		}
	}

	@Override  
	public void endElement(String uri, String name, String qName) throws SAXException {    
		String trimmed = name.trim();
		if (trimmed.equalsIgnoreCase("item")) {
			// just finished an item, save the entry
			 Ad ad = new Ad.Builder()
			 	.adUrl(this.adurl)
			 	.title(this.title)
			 	.datePosted(this.date)
			 	.description(this.description)
			 	.imageUrl((this.imageUrl != null) ? HttpUrl.parse(this.imageUrl) : null)
			 	.build();

			 TitleElements titleElements = parseTitle(this.title, ad.category());
			 ad = ad.buildUpon()
									.title(titleElements.Title)
									.price(titleElements.Price)
									.location(titleElements.Location)
									.build();
			 
			 this.ads.add(ad);
			this.inItem = false;
		} else if (trimmed.equalsIgnoreCase("title")) { 
			// The flag check ignores closing title tags that lie outside an item.
			if (this.inTitle) {
				// Entities are unescaped before tags are stripped, so escaped markup in the title
				// is removed too.
				this.title = HtmlUtils.stripHtml(HtmlUtils.unescapeHTML(this.sb.toString()));
				this.inTitle = false;
			}
		} else if (trimmed.equalsIgnoreCase("link")) {
			if (this.inLink) {
				this.adurl = this.sb.toString();
				this.inLink = false;
			}
		} else if (trimmed.equalsIgnoreCase("description")) {
			if (this.inDesc) {
				this.description = HtmlUtils.unescapeHTML(this.sb.toString());
				this.inDesc = false;
			}
		} else if (trimmed.equalsIgnoreCase("date")) {
			if (this.inDate) {
				try{
				    // An unparsable date is logged and replaced by the current time, so one bad
				    // item does not abort the feed.
				    DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();            
				    this.date = formatter.parseDateTime(this.sb.toString()); 			
				}catch (IllegalArgumentException e){
					Timber.e(e, "Parsing ISO-8601 datetime failed");
					this.date = DateTime.now();
				}
				
				this.inDate = false;
			}
		}
		
		// Cleared after each end tag so text following a closed child is not added to a later
		// element's value.
		this.sb = new StringBuilder();
	}
}

/*
 * Maps a parser type or a feed source to a new AdSearchInterface handler, with each call building
 * a fresh instance. The two overloads overlap: RSS gives RssHandler in both, and HTML maps to the
 * same JsoupHandler as JSOUP.
 */
package com.drabetix.clapplib;

public class AdSearchParserFactory {

    /**
     * creates and object that implements AdSearchInterface for the AdParserType passed
     */
    public static AdSearchInterface createParser(AdParserType parserType) {

        AdSearchInterface asi = null;

        // Every enum value is matched, so the result is never null for a real value; a null
        // argument makes the switch throw NullPointerException.
        switch (parserType){
            case RSS:
                asi = new RssHandler();
                break;
            case JERICHO:
                asi = new JerichoHandler();
                break;
            case JSOUP:
                asi = new JsoupHandler();
                break;
        }

        return asi;
    }

    /**
     * creates and object that implements AdSearchInterface for the AdFeedSource passed
     */
    public static AdSearchInterface createParser(AdFeedSource feedSource) {

        AdSearchInterface asi = null;

        // JerichoHandler can only be reached through AdParserType, since no feed source maps to
        // it.
        switch (feedSource){
            case RSS:
                asi = new RssHandler();
                break;
            case HTML:
                asi = new JsoupHandler();
                break;
        }

        return asi;
    }

    /**
     * different supported parsers
     *
     */
    public enum AdParserType{
        /**
         * Each parser carries a fixed integer code, 1 to 3, returned by getValue.
         */
        RSS(1),
        JERICHO(2),
        JSOUP(3);

        private int value;

        public int getValue() {
            return value;
        }

        AdParserType(int value) {
            this.value = value;
        }
    }
}

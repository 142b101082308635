// Stand-in for Google Play services ads (an outside ad service): plain stand-in, serves no ad.
// The request carries nothing: the settings put on it go nowhere.
package com.google.android.gms.ads.search;

public class DynamicHeightSearchAdRequest {

    DynamicHeightSearchAdRequest() {
    }

    /**
     * Each setter ignores its argument and build returns an empty request, unlike Google Mobile
     * Ads, whose builder carries these settings into the request.
     */
    public static class Builder {

        public Builder setQuery(String query) {
            return this;
        }

        public Builder setNumber(int number) {
            return this;
        }

        public Builder setDetailedAttribution(boolean value) {
            return this;
        }

        public Builder setIsPlusOnesEnabled(boolean value) {
            return this;
        }

        public Builder setIsTitleBold(boolean value) {
            return this;
        }

        public Builder setAdTest(boolean value) {
            return this;
        }

        public Builder setLongerHeadlines(boolean value) {
            return this;
        }

        public Builder setColorBackground(String color) {
            return this;
        }

        public Builder setColorText(String color) {
            return this;
        }

        public Builder setColorBorder(String color) {
            return this;
        }

        public Builder setColorAnnotation(String color) {
            return this;
        }

        public Builder setColorTitleLink(String color) {
            return this;
        }

        public Builder setColorDomainLink(String color) {
            return this;
        }

        public Builder setIsLocationEnabled(boolean value) {
            return this;
        }

        public DynamicHeightSearchAdRequest build() {
            return new DynamicHeightSearchAdRequest();
        }
    }
}

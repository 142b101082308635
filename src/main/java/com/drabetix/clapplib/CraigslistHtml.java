/*
 * Pulls one image URL out of a listing page's HTML by plain substring search, and models a
 * poster's contact details. getImageUrlFromString walks forward through the markup with indexOf,
 * preferring the image tag that carries id "iwi" and otherwise taking any <img tag, then takes the
 * text between src=" and the next quote. Contact keeps a name and a list of ContactMethod entries.
 * Outside this file, ContactMethod entries can only be made through addMethod because their
 * constructor is private, and addMethod skips an entry whose type and value both match an existing
 * one.
 */
package com.drabetix.clapplib;

import java.util.ArrayList;
import java.util.List;

public class CraigslistHtml {
    private static final String IMAGE_TAG = "<img";
    private static final String CL_IMAGE_TAG = "<img id=\"iwi\"";
    private static final String SRC_ATTR = "src=\"";
    private static final String QUOTE = "\"";

    /**
     * A null argument fails at length(). An empty page, or one with no usable tag, returns an
     * empty string.
     */
    public static String getImageUrlFromString(String htmlPageContent) {
        String pageHtmlCopy = htmlPageContent;
        String photoUrl = "";
        // get first <img" tag
        // Craigslist android webview: image id if exists: "<img id=\"iwi\" src=\"";
        // image: <img alt="image 1" title="image 1" src="
        int currentImageStartIndex = 0;
        if (pageHtmlCopy.length() != 0) {
            // Repeats only when the last match was an empty src="". currentImageStartIndex then
            // sits on that closing quote, so the next search starts past it. Every break leaves
            // photoUrl empty.
            while (photoUrl.length() == 0) {
                photoUrl = "";
                int imageIdTagIndex = pageHtmlCopy.indexOf(CL_IMAGE_TAG, currentImageStartIndex);
                int imageTagStartIndex = imageIdTagIndex;
                if (imageTagStartIndex < 0) {
                    imageTagStartIndex = pageHtmlCopy.indexOf(IMAGE_TAG, currentImageStartIndex);
                }
                if (imageTagStartIndex < 0) {
                    break;
                }
                // get src attribute
                int startIndex = pageHtmlCopy.indexOf(SRC_ATTR, imageTagStartIndex);
                if (startIndex < 0) {
                    break;
                }

                // get closing quote
                startIndex += SRC_ATTR.length();
                int endIndex = pageHtmlCopy.indexOf(QUOTE, startIndex);

                if (endIndex < 0) {
                    break;
                }

                // grab URL between quotes
                photoUrl = pageHtmlCopy.substring(startIndex, endIndex);
                currentImageStartIndex = endIndex;
            }
            // Removes every "/thumb" occurrence, so a path like images/thumb/a.jpg becomes
            // images/a.jpg.
            photoUrl = photoUrl.replace("/thumb", "");
        }
        return photoUrl;
    }

    public static class Contact {
        private String name;
        private List<ContactMethod> methods;

        public Contact() {
            name = "";
            methods = new ArrayList<>();
        }

        public String name() {
            return name;
        }

        public Contact name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Returns the stored list itself, so items added through it skip the duplicate check in
         * addMethod.
         */
        public List<ContactMethod> contactMethods() {
            return methods;
        }

        public void addMethod(ContactType contactType, String methodValue) {
            for(ContactMethod method : methods) {
                if(method.methodType() == contactType && method.methodValue().equals(methodValue)) {
                    return;
                }
            }
            methods.add(new ContactMethod(contactType, methodValue));
        }

        public class ContactMethod {
            String methodValue;
            ContactType methodType;

            private ContactMethod(ContactType method, String methodValue) {
                this.methodType = method;
                this.methodValue = methodValue;
            }

            public String methodValue() {
                return methodValue;
            }

            public ContactType methodType() {
                return methodType;
            }
        }
    }
    public enum ContactType {
        Email,
        Call,
        Text
    }
}

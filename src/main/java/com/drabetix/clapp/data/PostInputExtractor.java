/*
 * Parses HTML with the Jericho parser and returns a FormInfo. It holds the class, action and
 * method of the page's form elements, plus the name-value pairs of hidden inputs inside them.
 */
package com.drabetix.clapp.data;

import java.util.HashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

public class PostInputExtractor {

    /**
     * Missing attributes become empty strings, so callers can compare and store the values without
     * null checks.
     */
    private static String getAttribute(Element inputElem, String attr) {
        String ret = inputElem.getAttributeValue(attr);
        if (ret == null) ret = "";
        return ret;
    }

    public static FormInfo parseFormInfo(String htmlString) {

        FormInfo formInfo = new FormInfo();
        Source source = new Source(htmlString);

        // Every form in the page is visited. A later form's class, action and method overwrite an
        // earlier one's, while the hidden inputs of all forms collect in one map.
        for (Segment segment : source) {
            if (segment instanceof StartTag) {
                StartTag startTag = (StartTag) segment;
                Element element = startTag.getElement();

                if (element.getName().equalsIgnoreCase("form")) {
                    formInfo.formClass = getAttribute(element, "class");
                    formInfo.formAction = getAttribute(element, "action");
                    formInfo.formMethod = getAttribute(element, "method");

                    // we got the enclosing form tag, look for hidden input's now
                    List<Element> allElements = element.getAllElements();
                    for (Element inputElem : allElements) {
                        if (inputElem.getName().equalsIgnoreCase("input") &&
                                getAttribute(inputElem, "type").equalsIgnoreCase("hidden")) {
                            // A repeated name keeps the last value, and inputs with no name go
                            // under the empty key.
                            formInfo.formHiddenInputs.put(getAttribute(inputElem, "name"),
                                                            getAttribute(inputElem, "value"));
                        }
                    }
                }
            }
        }

        return formInfo;
    }

    public static class FormInfo {
        public String formClass = "";
        public String formAction = "";
        /**
         * The method stays POST only when no form is found; a form without a method attribute sets
         * it to empty.
         */
        public String formMethod = "POST";
        public HashMap<String, String> formHiddenInputs = new HashMap<>();
    }
}

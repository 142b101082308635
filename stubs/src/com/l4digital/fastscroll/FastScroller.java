// Stand-in for the FastScroll library (com.l4digital.fastscroll, a UI library): small working replacement.
package com.l4digital.fastscroll;

public class FastScroller {

    /** Implemented by an adapter to give the text shown for a position while fast scrolling. */
    public interface SectionIndexer {
        String getSectionText(int position);
    }
}

/*
 * Declares three callbacks: whether to go back, cancel actions, run the default action.
 */
package com.drabetix.clapp.ui.widgets;

public interface TabFragmentInterface {
    boolean shouldGoBack();
    void cancelActions();
    void defaultAction();
}

/*
 * Wizard page contract: validate writes the page's values into the item and returns false to block
 * advancing.
 */
package com.drabetix.clapp.ui.post;

import com.drabetix.clapplib.PostingItem;

public interface WizardPageEvents {
    void activate(PostingItem item);
    boolean validate(PostingItem item);
}

/*
 * Exception carrying which of three removal reasons applies to a posting, turned into a fixed
 * user-facing message by getMessage. A null reason makes the switch throw NullPointerException
 * rather than reach the default.
 */
package com.drabetix.clapplib.exceptions;

/**
 * Represents situations where a posting has been removed
 */

public class AdRemovedException extends Exception {
  public enum Why {
    Deleted, Expired, Flagged
  }

  Why whyRemoved;

  public AdRemovedException(Why whyRemoved) {
    this.whyRemoved = whyRemoved;
  }

  public Why why() {
    return whyRemoved;
  }

  @Override
  public String getMessage() {
    String message;

    switch (whyRemoved) {
      case Deleted:
        // Each enum constant maps to its own sentence, so the text follows the reason chosen at
        // construction.
        message = "This posting has been deleted by its author";
        break;
      case Expired:
        message = "This posting has expired";
        break;
      case Flagged:
        message = "This posting has been flagged for removal";
        break;
      default:
        message = "This posting was removed";
        break;
    }

    return message;
  }
}

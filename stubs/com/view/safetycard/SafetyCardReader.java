// Stand-in for the safety card reader (a hardware device that is not rebuilt here): no card is
// ever found, so reading one fails.
package com.view.safetycard;

/**
 * Reads the id of the safety card held to the phone.
 */
public class SafetyCardReader {
    /** The id of the card held to the phone; null when no card is found. */
    public String readCardId() {
        return null;
    }
}

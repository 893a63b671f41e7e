/*
 * Carries the share text and image path from the entry point to the channel click. ShareManager
 * always passes non-null text and an image path that is either checked or null.
 */
package com.elvavo.knoll.share;

public final class ShareContent {
    public final String text;
    public final String imagePath;

    public ShareContent(String text, String imagePath) {
        this.text = text;
        this.imagePath = imagePath;
    }
}

/*
 * Bundles the item foreground, label color and pixel sizes that showSharePanel works out once from
 * the theme and display metrics and then hands to every channel button. All four sizes are already
 * in pixels, not dp.
 */
package com.elvavo.knoll.share;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public final class ChannelStyle {
    public final Drawable drawable;
    public final int textColor;
    public final int margin;
    public final int iconSize;
    public final int padding;
    public final int topMargin;

    public ChannelStyle(
            @Nullable Drawable drawable,
            int textColor,
            int margin,
            int iconSize,
            int padding,
            int topMargin
    ) {
        this.drawable = drawable;
        this.textColor = textColor;
        this.margin = margin;
        this.iconSize = iconSize;
        this.padding = padding;
        this.topMargin = topMargin;
    }
}

/*
 * Shows a bottom-sheet panel of five share targets and, when one is tapped, sends the text and
 * optional image to that app with an explicit ACTION_SEND intent. The public entry checks the
 * activity, turns null text into "" and keeps the image path only if the file exists and is
 * non-empty, then builds the panel. A click runs onChannelSelected, which calls shareToChannel,
 * then sendIntent, then setTargetComponent. One ShareSession is shared by the dialog listeners and
 * every button. Its state moves through compareAndSet from SELECTING to CLOSED, SUCCESS or FAILED,
 * so each panel raises at most one terminal callback.
 */
package com.elvavo.knoll.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.elvavo.knoll.R;
import com.elvavo.knoll.internal.ErrorLogger;

import java.io.File;
import java.util.List;

/**
 * ShareManager
 *
 * Unified system sharing entry.
 *
 * Requirements:
 * - Bottom sheet (BottomSheetDialog) panel
 * - Title: "Share to"
 * - Channels: X, Facebook, WhatsApp, Telegram, Threads
 * - Each channel: real app icon (fallback to brand glyph) + label
 * - Cancel button at the bottom
 *
 * Behavior:
 * - Cancel / swipe-down closes the panel (no task launched)
 * - Choosing a channel:
 *     1) Dismiss panel
 *     2) If the channel app is missing, open its store page
 *     3) Copy text to clipboard (if non-empty)
 *     4) Launch channel share task
 *     5) Notify via ShareCallback
 *
 * Design notes:
 * - Uses ShareCallback interface for deterministic arbitration:
 *     onShareSuccess / onShareFailed / onShareClosed
 * - ShareState ensures at most one terminal callback per session
 */
public class ShareManager {

    /**
     * Same as the four-argument form with a null callback, so the only visible outcomes are the
     * failure toasts and the ErrorLogger entries.
     */
    @UiThread
    public static void shareFiveChannelImageText(@Nullable Activity activity, @Nullable String text,
                                                 @Nullable String imagePath) {
        shareFiveChannelImageText(activity, text, imagePath, null);
    }

    /**
     * A panel reports at most one of these. type is the Channel enum name, and rid is the click
     * time in milliseconds as decimal text. Success means startActivity returned without throwing,
     * not that anything was posted.
     */
    public interface ShareCallback {
        void onShareSuccess(@NonNull String type, @NonNull String rid);
        void onShareFailed();
        void onShareClosed();
    }

    /**
     * A null, finishing or destroyed activity cannot host the dialog. It gets onShareFailed at
     * once and no panel is built or shown.
     */
    public @UiThread
    static void shareFiveChannelImageText(
            @Nullable Activity activity,
            @Nullable String text,
            @Nullable String imagePath,
            @Nullable ShareCallback callback
    ) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) {
                try {
                    callback.onShareFailed();
                } catch (Throwable e) {
                    ErrorLogger.log(e, new StringBuilder("share failed callback error: "));
                }
            }
            return;
        }

        // Text becomes "" so the later steps never see null. An image path survives only if
        // resolveImagePath finds a non-empty file; otherwise it is null and the share goes out as
        // text only.
        final String finalText = text == null ? "" : text;
        final String finalImagePath = resolveImagePath(imagePath);

        ShareContent content = new ShareContent(finalText, finalImagePath);
        showSharePanel(activity, content, callback);
    }

    /**
     * Lowercase substrings that mark a preferred activity when setTargetComponent chooses among
     * the com.facebook.katana handlers. They are matched against the lowercased class name.
     */
    private static final String[] INCLUDE_KEYWORDS = new String[]{
            "composer.shareintent", "feed", "timeline", "composer", "shareintent", "publish"
    };

    /**
     * These disqualify an activity even when it also matches an include keyword. For example, a
     * class name containing both "composer" and "story" is skipped.
     */
    private static final String[] EXCLUDE_KEYWORDS = new String[]{
            "group", "community", "story", "reel", "messenger", "direct", "page", "event"
    };

    // ===== Channel Definition =====
    public enum Channel {
        /**
         * Each constant holds the package to target, the visible label, and the glyph and ARGB
         * circle color drawn when the app icon cannot be loaded.
         */
        X("com.twitter.android", "X (Twitter)", "X", 0xFF000000),
        FACEBOOK("com.facebook.katana", "Facebook", "f", 0xFF1877F2),
        WHATSAPP("com.whatsapp", "WhatsApp", "W", 0xFF25D366),
        TELEGRAM("org.telegram.messenger", "Telegram", "T", 0xFF27A7E7),
        THREADS("com.instagram.barcelona", "Threads", "@", 0xFF111111);
        final String packageName;
        final String label;
        final String glyph;
        final int color;

        Channel(String packageName, String label, String glyph, int color) {
            this.packageName = packageName;
            this.label = label;
            this.glyph = glyph;
            this.color = color;
        }
    }

    /**
     * Sets the left-to-right order in the panel. Each entry gets an equal weighted slot, so the
     * row width is split by this array's length.
     */
    private static final Channel[] CHANNELS = new Channel[]{
            Channel.X,
            Channel.FACEBOOK,
            Channel.WHATSAPP,
            Channel.TELEGRAM,
            Channel.THREADS
    };

    /**
     * Show the custom bottom sheet share panel.
     *
     * @param activity Host activity
     * @param content  Content to be shared
     * @param callback Deterministic result callback (exactly one terminal callback)
     */
    private static void showSharePanel(
            @NonNull Activity activity,
            @NonNull ShareContent content,
            @Nullable ShareCallback callback
    ) {
        // One session per panel. Whichever of cancel, dismiss or a click first moves the state out
        // of SELECTING decides which callback runs.
        final ShareSession session = new ShareSession(callback);

        // Build panel layout
        View panelView = LayoutInflater.from(activity).inflate(R.layout.share_panel, null, false);
        // The panel cannot work without any of these three views, so the guard below reports
        // failure instead of showing an empty dialog.
        LinearLayout shareGrid = panelView.findViewById(R.id.shareGrid);
        TextView tvTitle = panelView.findViewById(R.id.tvTitle);
        TextView tvCancel = panelView.findViewById(R.id.tvCancel);

        if (shareGrid == null || tvTitle == null || tvCancel == null) {
            Toast.makeText(activity, "Share failed", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                try {
                    callback.onShareFailed();
                } catch (Throwable e) {
                    ErrorLogger.log(e, new StringBuilder("share failed callback error: "));
                }
            }
            return;
        }
        tvTitle.setText("Share to");
        // Cleared so the grid holds only the row built below, whatever the inflated layout puts
        // there.
        shareGrid.removeAllViews();

        // Create BottomSheetDialog explicitly to keep a stable reference (for dismiss on click).
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(panelView);
        bottomSheetDialog.setDismissWithAnimation(false);
        // Opens fully expanded so the row and the Cancel button show without dragging.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // Dismiss/cancel both close the panel
        bottomSheetDialog.setOnDismissListener(d -> handleDismiss(session, d));
        // Dialog.cancel() runs the cancel listener and then dismisses, so back, an outside tap or
        // Cancel fire both listeners. The second one finds the state already CLOSED and returns.
        bottomSheetDialog.setOnCancelListener(d -> handleCancel(session, d));

        // Goes through cancel() rather than dismiss() so the button takes the same path as back or
        // swipe-down.
        tvCancel.setOnClickListener(v -> bottomSheetDialog.cancel());

        // Pre-resolve the item foreground from the theme
        Drawable itemFg;
        // A null result here only leaves the items without touch feedback. It is not treated as an
        // error.
        try {
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, tv, true)) {
                itemFg = ContextCompat.getDrawable(activity, tv.resourceId);
            } else {
                itemFg = null;
            }
        } catch (Throwable t) {
            itemFg = null;
        }

        // Use theme onSurface for labels; fallback to #111111
        int labelColor;
        try {
            TypedValue tv = new TypedValue();
            int onSurfaceAttr = com.google.android.material.R.attr.colorOnSurface;
            if (activity.getTheme().resolveAttribute(onSurfaceAttr, tv, true)) {
                // A nonzero resourceId means the attribute points at a color resource. Otherwise
                // tv.data holds the color value itself.
                labelColor = (tv.resourceId != 0)
                        ? ContextCompat.getColor(activity, tv.resourceId)
                        : tv.data;
            } else {
                labelColor = 0xFF111111;
            }
        } catch (Throwable t) {
            labelColor = 0xFF111111;
        }

        // ---- hoisted style params ----
        final int itemMarginDp = 4;
        final int iconSizeDp = 44;
        final int itemPaddingDp = 10;
        final int labelTopMarginDp = 6;
        // Each dp value is converted to px and truncated. At density 2.0, 44 dp gives an 88 px
        // icon and 4 dp gives an 8 px side margin.
        final int itemMarginPx   = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, itemMarginDp,   activity.getResources().getDisplayMetrics());
        final int iconSizePx     = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, iconSizeDp,     activity.getResources().getDisplayMetrics());
        final int itemPaddingPx  = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, itemPaddingDp,  activity.getResources().getDisplayMetrics());
        final int labelTopMarginPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, labelTopMarginDp, activity.getResources().getDisplayMetrics());

        // Built once here and shared by all buttons, so the theme lookups and conversions are not
        // repeated per item.
        final ChannelStyle style = new ChannelStyle(itemFg, labelColor, itemMarginPx, iconSizePx, itemPaddingPx, labelTopMarginPx);

        int channelTotal = CHANNELS.length; // 5
        LinearLayout rowLayout = new LinearLayout(activity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum equals the channel count, and each item has width 0 and weight 1. Each
        // item therefore gets one fifth of the row, less its margins.
        rowLayout.setWeightSum(channelTotal);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        for (Channel channel : CHANNELS) {
            LinearLayout itemLayout = createChannelButton(activity, bottomSheetDialog, channel, content, style, session);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
            );
            // Only horizontal margins are set, on both sides, so neighbouring items end up two
            // margins apart.
            lp.setMargins(style.margin, 0, style.margin, 0);
            itemLayout.setLayoutParams(lp);

            rowLayout.addView(itemLayout);
        }
        shareGrid.addView(rowLayout);


        // Nothing is launched here. All further work starts from a channel click or from the
        // dialog listeners.
        bottomSheetDialog.show();

    }

    /**
     * Create one channel item:
     *  - Icon (real app icon if installed; otherwise a colored circle with glyph)
     *  - Label below icon
     *  - Vertical layout inside a clickable container
     */
    @UiThread
    private static LinearLayout createChannelButton(
            @NonNull Activity activity,
            @NonNull BottomSheetDialog bottomSheetDialog,
            @NonNull Channel channel,
            @NonNull ShareContent content,
            @NonNull ChannelStyle style,
            @NonNull ShareSession session
    ) {
        // Root container: vertical (icon + label)
        LinearLayout container = new LinearLayout(activity);
        // Builds one tappable column with the icon above the label and wires it to
        // onChannelSelected. showSharePanel sets the container's layout params after this returns.
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        container.setPadding(style.padding, style.padding, style.padding, style.padding);
        container.setClickable(true);
        container.setFocusable(true);
        // Each item gets its own copy of the theme drawable through its constant state, so
        // pressing one item does not animate the others.
        if (style.drawable != null) container.setForeground(style.drawable.getConstantState().newDrawable());

        // === Icon ===
        ImageView icon = new ImageView(activity);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(style.iconSize, style.iconSize);
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(iconLp);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Threads: prefer the current package, fall back to the legacy one if only that is installed
        final String pkg = channel == Channel.THREADS
                ? ((!isPackageInstalled(activity, "com.instagram.barcelona")
                && isPackageInstalled(activity, "com.instagram.threadsapp"))
                ? "com.instagram.threadsapp" : "com.instagram.barcelona")
                : channel.packageName;
        // For an uninstalled package, getApplicationInfo throws. The catch then leaves bmp null
        // and the glyph fallback below is drawn.
        Bitmap bmp = null;
        if (activity != null && !TextUtils.isEmpty(pkg)) {
            try {
                PackageManager pm = activity.getPackageManager();
                android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                Drawable d = pm.getApplicationIcon(ai);
                if (d != null) {
                    int w = Math.max(1, 128);
                    int h = Math.max(1, 128);
                    // The app icon is drawn into a fixed 128 by 128 bitmap whatever its own size.
                    // The ImageView then crops that to the iconSize square.
                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    d.setBounds(0,0,c.getWidth(),c.getHeight());
                    d.draw(c);
                }
            } catch (Throwable ignore) { bmp = null; }
        }
        if (bmp == null) {
            String glyph = channel.glyph;
            int color = channel.color;

            if (TextUtils.isEmpty(glyph)) glyph = "?";

            int w = 128;
            int h = 128;
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            // A circle of radius 64 centered at (64, 64) fills the bitmap edge to edge.
            float r = w / 2f;
            canvas.drawCircle(r, r, r, p);

            p.setColor(Color.WHITE);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            p.setTextSize(w * 0.5f);

            Rect tb = new Rect();
            p.getTextBounds(glyph, 0, glyph.length(), tb);

            // Centers the glyph on its ink bounds rather than on font metrics. For bounds with
            // left 2 and width 40, x = (128 − 40) / 2 − 2 = 42. y likewise puts the middle of the
            // bounds at 64.
            float x = (w - tb.width()) / 2f - tb.left;
            float y = (h + tb.height()) / 2f - tb.bottom;
            canvas.drawText(glyph, x, y, p);
        }
        icon.setImageBitmap(bmp);

        // === Label ===
        TextView label = new TextView(activity);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelLp.topMargin = style.topMargin;
        label.setLayoutParams(labelLp);
        label.setText(channel.label);
        label.setTextColor(style.textColor);
        // Small, single-line text keeps a long label such as "X (Twitter)" from wrapping inside a
        // fifth-width slot.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER_HORIZONTAL);

        container.addView(icon);
        container.addView(label);

        // The listener captures this panel's session and dialog, so a tap only ever acts on the
        // panel that built it.
        container.setOnClickListener(v ->
                onChannelSelected(session, bottomSheetDialog, activity, channel, content, v)
        );

        return container;
    }

    /**
     * Launch share to a specific channel.
     * - If package is not installed → jump to Play Store; return false.
     * - Otherwise copy the text to the system clipboard and start the channel-specific Intent.
     */
    @UiThread
    private static boolean shareToChannel(
            @NonNull Activity activity,
            @NonNull Channel channel,
            @NonNull String text,
            @Nullable String imagePath
    ) {
        // The package is resolved again at click time, so an app installed or removed while the
        // panel was open is taken into account.
        final String pkg = channel == Channel.THREADS
                ? ((!isPackageInstalled(activity, "com.instagram.barcelona")
                && isPackageInstalled(activity, "com.instagram.threadsapp"))
                ? "com.instagram.threadsapp" : "com.instagram.barcelona")
                : channel.packageName;

        // A missing app opens its store page, first through the market URI and, if nothing handles
        // that, through the web URL. Either way the result is false, and the caller reports
        // onShareFailed.
        if (!isPackageInstalled(activity, pkg)) {
            if (activity != null && !TextUtils.isEmpty(pkg)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (Throwable ignore) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    } catch (Throwable ignored) { /* ignore */ }
                }
            }
            return false;
        }

        // The text also goes on the clipboard before launch, so it can still be pasted if the
        // target ignores EXTRA_TEXT. Empty text leaves the clipboard unchanged.
        if (activity != null && !TextUtils.isEmpty(text)) {
            try {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("share", text));
                }
            } catch (Throwable ignore) { /* ignore */ }
        }

        // Try with the image first; if failed, try text only
        boolean launched = sendIntent(activity, pkg, imagePath, text);
        // The first attempt fails on any exception in sendIntent, for example FileProvider
        // rejecting the path or no activity taking the image intent. The retry sends plain text to
        // the same package.
        if (!launched) {
            launched = sendIntent(activity, pkg, null, text);
        }

        // Both attempts failed. The toast is shown here, and false makes onChannelSelected move
        // the session to FAILED.
        if (!launched) {
            Toast.makeText(activity, "Share failed", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private static boolean sendIntent(@NonNull Activity activity, @Nullable String pkg,
                                      @Nullable String imagePath, @Nullable String text) {
        // Returns true as soon as startActivity returns without throwing. Any exception is logged
        // and yields false.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // setPackage alone limits resolution to that app. setTargetComponent may narrow it
            // further to a single activity.
            intent.setPackage(pkg);

            // Resolved again because the file may have gone since the panel opened. The text-only
            // retry passes null here and takes the plain-text branch.
            final String resolved = resolveImagePath(imagePath);
            if (!TextUtils.isEmpty(resolved)) {
                final File shareFile = new File(resolved);
                // getUriForFile throws if this authority has no matching FileProvider or the file
                // lies outside its configured paths. The catch below turns that into false, which
                // triggers the text-only retry.
                final String authority = activity.getPackageName() + ".file-provider";
                final Uri contentUri = FileProvider.getUriForFile(activity, authority, shareFile);

                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                if (!TextUtils.isEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                // Putting the URI in ClipData as well as EXTRA_STREAM lets
                // FLAG_GRANT_READ_URI_PERMISSION cover it, so the receiving app can open the
                // content URI.
                intent.setClipData(android.content.ClipData.newRawUri("share_image", contentUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
                if (!TextUtils.isEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
            }

            // Called after the type and extras are set, because the activity query inside matches
            // on them.
            setTargetComponent(activity, intent, pkg);
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("share sendIntent error: "));
            return false;
        }
    }

    /** Returns true if the package exists on device. */
    @UiThread
    private static boolean isPackageInstalled(@Nullable Context context, @Nullable String pkg) {
        // Any exception, including NameNotFoundException for an unknown package, counts as not
        // installed.
        if (context == null || TextUtils.isEmpty(pkg)) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Returns absolute path if the file exists and is non-empty; otherwise null. */
    private static @Nullable String resolveImagePath(@Nullable String imagePath) {
        // Null or empty input gives null. A missing or zero-length file also gives null, which
        // callers treat as text-only.
        if (TextUtils.isEmpty(imagePath)) return null;
        try {
            File f = new File(imagePath);
            if (!f.exists() || f.length() <= 0) return null;
            return f.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Set explicit target component for better determinism.
     * 1) Query activities that can handle the SEND Intent.
     * 2) Only accept exported+enabled activities.
     * 3) Facebook branch:
     *    - Prefer activities whose className contains any INCLUDE_KEYWORDS
     *    - But must NOT contain any EXCLUDE_KEYWORDS
     *    - If no include-match, fall back to "first exported+enabled activity in the same package"
     * 4) Other channels:
     *    - Prefer same-package activity (avoid wrong external handlers)
     */
    private static void setTargetComponent(Activity activity, Intent intent, String pkg) {
        if (activity == null || TextUtils.isEmpty(pkg)) return;

        try {
            PackageManager pm = activity.getPackageManager();
            if (pm == null) return;

            // The query runs with the intent's package and type already set, so only handlers for
            // this exact send are listed.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            if (resolveInfos == null || resolveInfos.isEmpty()) return;

            ResolveInfo chosen = null;

            // In both branches the order from queryIntentActivities breaks ties: the first
            // activity that qualifies wins.
            if (TextUtils.equals(pkg, "com.facebook.katana")) {
                ResolveInfo firstSamePkg = null;

                for (ResolveInfo ri : resolveInfos) {
                    if (ri == null || ri.activityInfo == null) continue;
                    if (!TextUtils.equals("com.facebook.katana", ri.activityInfo.packageName)) continue;
                    // Disabled or unexported activities are skipped, because another app cannot
                    // start them.
                    if (!ri.activityInfo.enabled || !ri.activityInfo.exported) continue;

                    if (firstSamePkg == null) firstSamePkg = ri;

                    // Lowercased because the keyword lists are lowercase and containsAny compares
                    // case-sensitively. A class ending in ShareIntentActivity, for example,
                    // matches "shareintent".
                    String cls = ri.activityInfo.name == null ? "" : ri.activityInfo.name.toLowerCase();
                    boolean hasGood = containsAny(cls, INCLUDE_KEYWORDS);
                    boolean hasBad  = containsAny(cls, EXCLUDE_KEYWORDS);

                    if (hasGood && !hasBad) {
                        chosen = ri; // perfect match: same package + include/no-exclude
                        break;
                    }
                }

                // Fallback: same package only
                if (chosen == null) {
                    // This can still be null if no enabled, exported activity of that package
                    // handled the intent. No component is set in that case.
                    chosen = firstSamePkg;
                }
            } else {
                // Other channels: pick same-package only to avoid routing to wrong app.
                for (ResolveInfo ri : resolveInfos) {
                    if (ri == null || ri.activityInfo == null) continue;
                    if (!TextUtils.equals(pkg, ri.activityInfo.packageName)) continue;
                    if (!ri.activityInfo.enabled || !ri.activityInfo.exported) continue;
                    chosen = ri;
                    break;
                }
            }

            // With no match, the intent keeps only its package and the system resolves it within
            // that app.
            if (chosen != null && chosen.activityInfo != null) {
                ComponentName cn = new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name);
                intent.setComponent(cn);
            }
        } catch (Throwable ignore) { /* ignore */ }
    }

    // ===== Internal helpers =====

    private static boolean containsAny(@Nullable String source, @NonNull String[] subs) {
        // A plain substring test. An empty source or empty list gives false, and empty entries are
        // skipped so they never match everything.
        if (TextUtils.isEmpty(source) || subs.length == 0) return false;
        for (String sub : subs) {
            if (!TextUtils.isEmpty(sub) && source.contains(sub)) {
                return true;
            }
        }
        return false;
    }

    private static void handleCancel(@NonNull ShareSession session, @NonNull DialogInterface dialog) {
        // Only the first transition out of SELECTING wins. After a channel click the state is
        // DISPATCHING, so this returns without calling onShareClosed.
        if (!session.state.compareAndSet(ShareState.SELECTING, ShareState.CLOSED)) return;
        ShareCallback cb = session.callback;
        if (cb != null) {
            try {
                cb.onShareClosed();
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("share closed callback error: "));
            }
        }
    }

    private static void handleDismiss(@NonNull ShareSession session, @NonNull DialogInterface dialog) {
        // This also runs for the dismiss that onChannelSelected performs. By then the state has
        // left SELECTING, so it is ignored.
        if (!session.state.compareAndSet(ShareState.SELECTING, ShareState.CLOSED)) return;
        ShareCallback cb = session.callback;
        if (cb != null) {
            try {
                cb.onShareClosed();
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("share closed callback error: "));
            }
        }
    }

    private static void onChannelSelected(
            @NonNull ShareSession session,
            @NonNull BottomSheetDialog dialog,
            @NonNull Activity activity,
            @NonNull Channel channel,
            @NonNull ShareContent content,
            @NonNull View view
    ) {
        // Claiming DISPATCHING before dismissing keeps the dismiss listener from reporting
        // onShareClosed. A quick second tap also fails here and does nothing.
        if (!session.state.compareAndSet(ShareState.SELECTING, ShareState.DISPATCHING)) {
            return;
        }
        try {
            // Dismissed before launch so the panel is gone when the target opens. A failure here
            // is logged and sharing still proceeds.
            dialog.dismiss();
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("share dialog dismiss error: "));
        }

        // The rid is the click time in milliseconds as decimal text. The type is the enum constant
        // name, for example "WHATSAPP".
        final String shareId = String.valueOf(System.currentTimeMillis());
        final String channelCode = channel.name();

        // An exception from shareToChannel is logged and treated like a false result.
        boolean launched = false;
        try {
            launched = shareToChannel(activity, channel, content.text, content.imagePath);
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("share channel dispatch error: "));
        }

        if (launched) {
            // Only this method moves the state out of DISPATCHING, so this compareAndSet and the
            // one below keep the single-callback rule without racing another path.
            if (session.state.compareAndSet(ShareState.DISPATCHING, ShareState.SUCCESS)) {
                ShareCallback cb = session.callback;
                if (cb != null) {
                    try {
                        cb.onShareSuccess(channelCode, shareId);
                    } catch (Throwable t) {
                        ErrorLogger.log(t, new StringBuilder("share success callback error: "));
                    }
                }
            }
        } else {
            if (session.state.compareAndSet(ShareState.DISPATCHING, ShareState.FAILED)) {
                ShareCallback cb = session.callback;
                if (cb != null) {
                    try {
                        cb.onShareFailed();
                    } catch (Throwable t) {
                        ErrorLogger.log(t, new StringBuilder("share failed callback error: "));
                    }
                }
            }
        }
    }
}

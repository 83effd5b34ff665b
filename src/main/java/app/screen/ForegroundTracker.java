package app.screen;

import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Per-screen state one handler keeps between events: which kinds of event it has already seen on
 * this screen, and the title, subtitle, class and package it noted. The state is reset when the
 * foreground app changes. It also carries what the current windows look like (keyboard shown,
 * focused node, window type of the event, packages that draw over other apps).
 */
public class ForegroundTracker {
    /** Set by any tracker that saw a click; read statically by handlers that need it. */
    public static volatile boolean sawClickEvent = false;

    public boolean sawWindowChange = false;
    public boolean sawSelectEvent = false;
    public boolean sawFocusEvent = false;
    public boolean sawScrollEvent = false;
    @Nullable
    public String titleText;
    @Nullable
    public String subtitleText;
    @Nullable
    public String className;
    @Nullable
    public String packageName;

    public boolean keyboard = false;
    public boolean focused = false;
    /** AccessibilityWindowInfo type of the event's window, or -1 when unknown. */
    public int nodeType = -1;
    @NonNull
    public Set<String> overlayPackages = Collections.emptySet();

    /** Called when the foreground app changed: forgets everything seen on the previous screen. */
    public void reset() {
        sawWindowChange = false;
        sawSelectEvent = false;
        sawFocusEvent = false;
        sawScrollEvent = false;
        sawClickEvent = false;
        titleText = null;
        subtitleText = null;
        className = null;
        packageName = null;
    }

    /** Window state for the current event. */
    public void setWindowState(boolean keyboard, boolean focused, int nodeType,
                               @NonNull Set<String> overlayPackages) {
        this.keyboard = keyboard;
        this.focused = focused;
        this.nodeType = nodeType;
        this.overlayPackages = new HashSet<>(overlayPackages);
    }

    public void markSawWindowChange() {
        sawWindowChange = true;
    }

    public boolean isSawWindowChange() {
        return sawWindowChange;
    }

    public void markSawSelectEvent() {
        sawSelectEvent = true;
    }

    public boolean isSawSelectEvent() {
        return sawSelectEvent;
    }

    public void markSawFocusEvent() {
        sawFocusEvent = true;
    }

    public boolean isSawFocusEvent() {
        return sawFocusEvent;
    }

    public void markSawScrollEvent() {
        sawScrollEvent = true;
    }

    public boolean isSawScrollEvent() {
        return sawScrollEvent;
    }

    public void markSawClickEvent() {
        sawClickEvent = true;
    }

    public static boolean isSawClickEvent() {
        return sawClickEvent;
    }

    @Nullable
    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(@Nullable String titleText) {
        this.titleText = titleText;
    }

    @Nullable
    public String getSubtitleText() {
        return subtitleText;
    }

    public void setSubtitleText(@Nullable String subtitleText) {
        this.subtitleText = subtitleText;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    public void setClassName(@Nullable String className) {
        this.className = className;
    }

    @Nullable
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(@Nullable String packageName) {
        this.packageName = packageName;
    }

    /** True when the package has a window drawn over other apps (an overlay). */
    public boolean isEditingText(@Nullable String packageName) {
        return packageName != null && overlayPackages.contains(packageName);
    }

    /** True while an input method window is shown. */
    public boolean isKeyboard() {
        return keyboard;
    }

    /** True when the event's source node has input focus. */
    public boolean isFocused() {
        return focused;
    }

    /** True when the event comes from an ordinary application window. */
    public boolean isPlainNode() {
        return nodeType == AccessibilityWindowInfo.TYPE_APPLICATION;
    }

    public int getNodeType() {
        return nodeType;
    }
}

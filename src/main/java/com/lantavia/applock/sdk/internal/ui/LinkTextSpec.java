package com.lantavia.applock.sdk.internal.ui;

/**
 * Describes a link inside a text: the text, the link and where the link starts and ends.
 */
public class LinkTextSpec {
    public CharSequence text;
    public LinkEnabledTextView.LinkSpan linkSpan;
    /**
     * linkStart and linkEnd are positions in text where linkSpan applies.
     */
    public int linkStart;
    public int linkEnd;
}

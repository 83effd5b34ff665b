/*
 * Wraps a URL found in a chat message. The message direction decides the URL kind, and the
 * message's source package becomes the label.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import static java.util.Objects.nonNull;

import androidx.annotation.NonNull;

import chat.source.ChatMessage;

import app.core.EntityExtractor;

import app.errors.ExceptionReporter;

public class LambadaSocialMessageUrl extends LambadaUrl {
    public final ChatMessage message;

    /**
     * Maps direction 0, 1 and 2 to the received, sent and unknown UI kinds. These are the three
     * kinds that isSocialMediaUi recognises.
     */
    public static String typeLabel(@NonNull ChatMessage cm) {
        final int direction = cm.getDirection();
        switch (direction) {
            case 0:
                return "SOCIAL_MEDIA_UI_RECEIVED";
            case 1:
                return "SOCIAL_MEDIA_UI_SENT";
            case 2:
                return "SOCIAL_MEDIA_UI_UNKNOWN";
            default:
                // An unexpected direction is reported instead of thrown. Construction therefore
                // still succeeds, with the unknown kind; for example, direction 5 yields
                // "SOCIAL_MEDIA_UI_UNKNOWN".
                ExceptionReporter.getInstance().handleException(new IllegalArgumentException("Unexpected type: " + direction));
                return "SOCIAL_MEDIA_UI_UNKNOWN";
        }
    }

    public LambadaSocialMessageUrl(@NonNull ChatMessage message,
                                   @NonNull String url) {
        // Because the kind is one of the UI labels, isSocialMediaUi returns true and isSocialMedia
        // returns false for these URLs.
        super(
              url,
              typeLabel(message),
              message.getSourcePackage()
             );
        this.message = message;
    }

    public Long cachedHash6;

    @Override
    public synchronized Long getHash() {
        // XORs the base url/kind hash with the label checksum and caches it in cachedHash6, apart
        // from the base cache.
        return nonNull(cachedHash6) ? cachedHash6
                                    : (cachedHash6 = super.getHash() ^ EntityExtractor.checksum(getLabel()));
    }

    @NonNull
    public ChatMessage getMessage() {
        return message;
    }
}

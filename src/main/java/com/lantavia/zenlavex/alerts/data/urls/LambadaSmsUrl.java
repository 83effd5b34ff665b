/*
 * Wraps a URL found in an SMS message. The direction chooses the kind, and the message body is
 * mixed into the hash.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import static java.util.Objects.nonNull;

import androidx.annotation.NonNull;

import app.core.EntityExtractor;

import sms.SmsMessage2;

public class LambadaSmsUrl extends LambadaUrl {
    @NonNull
    public final SmsMessage2 message;

    public LambadaSmsUrl(@NonNull SmsMessage2 message,
                         @NonNull String url) {
        super(url,
              message.getType() == 1 ? "SMS_RECEIVED"
                                     : "SMS_SENT",
              message.getAddress());
        this.message = message;
    }

    public Long cachedHash3;

    @Override
    public synchronized Long getHash() {
        // The base hash is XORed with the body checksum. The same link in two different messages
        // therefore yields different hashes.
        return nonNull(cachedHash3) ? cachedHash3
                                    : (cachedHash3 = super.getHash() ^ EntityExtractor.checksum(message.getBody()));
    }
}

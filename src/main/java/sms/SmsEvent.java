package sms;

import androidx.annotation.NonNull;

import sms.SmsMessage2;

public class SmsEvent {

    public final String address;
    public final String type;
    public final String body;

    public SmsEvent(@NonNull String address, @NonNull SmsMessage2 msg) {
        this.address = address;
        // Type 1 maps to SMS_RECEIVED; every other value, including unknown ones, maps to
        // SMS_SENT.
        this.type = msg.getType() == 1 ?
                "SMS_RECEIVED" : "SMS_SENT";
        this.body = msg.getBody();
    }

    @NonNull
    public String getBody() {
        return body;
    }

    public String getType() {
        return type;
    }

    @NonNull
    @Override
    public String toString() {
        return address;
    }
}

package app.alert;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.MessageSummary;
import app.context.AppContext;
import app.errors.ExceptionReporter;

import sms.SmsMessage2;

import chat.source.WhatsappMessage;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.UUID;

import notification.NotificationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert for a sender identified by phone number or account name. The chat and call factories only
 * accept newsletter or business contacts.
 */
public final class WhatsAppAlert extends BaseAlert {

    public final String phoneNumber;
    public final String countryCode;
    @Nullable
    public final MessageSummary contact;

    public WhatsAppAlert(@NonNull final AppContext context,
                          @NonNull final String alertId,
                          @NonNull final UUID uuid,
                          @Nullable final String sourcePackage,
                          @NonNull final String phoneNumber,
                          @Nullable final String countryCode,
                          @Nullable final MessageSummary contact,
                          @NonNull final LambadaUrl url,
                          final int msgCount,
                          final boolean rcnGenerated,
                          final boolean rcs) {
        // The generated and rcs arguments follow the eight-argument base constructor's order.
        super(context, alertId, uuid, sourcePackage, url, msgCount,  rcnGenerated, rcs);
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.contact = contact;
    }

    @NonNull
    public static WhatsAppAlert fromMessage(@NonNull final AppContext appContext,
                                             @NonNull final String alertId,
                                             @NonNull final SmsMessage2 smsMessage,
                                             @NonNull final LambadaUrl url,
                                             final boolean msgGenerated,
                                             final boolean rcs) {
        return new WhatsAppAlert(
                appContext,
                alertId,
                smsMessage.getUuid(),
                smsMessage.getSourcePackage(),
                smsMessage.getAddress(),
                smsMessage.getCountryCode(),
                null,
                url,
                smsMessage.getMessageCount(),
                msgGenerated,
                rcs);
    }

    public static WhatsAppAlert fromChat(@NonNull final AppContext context,
                                         @NonNull final String alertId,
                                  	     @NonNull final WhatsappMessage whatsAppMessage,
                                  	     @NonNull final MessageSummary contact,
                                  	     @NonNull final LambadaUrl url,
			  		                     final boolean rcs) {
        final String phoneNumber = getContactNumber(contact);
        // Returns null instead of an alert when the contact yields no number.
        if (phoneNumber == null) return null;
        return new WhatsAppAlert(
               context,
               alertId,
               whatsAppMessage.getUuid(),
               "com.whatsapp",
               phoneNumber,
               contact.getCountryCode(),
               contact,
               url,
               whatsAppMessage.getMessages().size(),
               false,
               rcs);
    }

    public static WhatsAppAlert fromCall(@NonNull final AppContext context,
                                         @NonNull final String alertId,
                                  	     @NonNull final NotificationInfo notificationInfo,
                                  	     @NonNull final MessageSummary contact,
                                  	     @NonNull final LambadaUrl url,
			                             final boolean rcs) {
        final String phoneNumber = getContactNumber(contact);
        if (phoneNumber == null) return null;
        return new WhatsAppAlert(
                context,
                alertId,
                notificationInfo.getUuid(),
                "com.whatsapp",
                phoneNumber,
                contact.getCountryCode(),
                contact,
                url,
                notificationInfo.getLinkKeySet().size(),
                false,
                rcs);
    }

    public static String getContactNumber(@NonNull final MessageSummary info) {
        // Ordinary contacts give null. The account name is a fallback only for business accounts.
        // For example, a newsletter that is not a business account and has no normalized name
        // gives null, even if it has an account name.
        if (!info.isNewsletter() && !info.isBusinessAccount()) return null;
        String phoneNumber = info.getNormalizedName();
        if (phoneNumber == null && info.isBusinessAccount()) {
            phoneNumber = info.getAccountName();
        }
        return phoneNumber;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // The phone fields are always written. "contact" is added only when a contact was
            // given.
            json = putPhoneInfo(json, phoneNumber, countryCode);
            if (contact != null) json.put("contact", contact.toJson());
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return json;
    }
}

package app.alert;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.MessageSummary;
import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import chat.source.WhatsappMessage;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import notification.NotificationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert for a notification or chat message. Both constructors pass generated as false and leave
 * msgType null.
 */
public final class MessageAlert extends BaseAlert {

    public final String message;
    public final MessageSummary contact;
    public final boolean includeContact;

    public MessageAlert(@NonNull final AppContext appContext,
                        @NonNull final String alertId,
                        @NonNull final NotificationInfo notification,
                        @Nullable final MessageSummary messageSummary,
                        @NonNull final LambadaUrl url,
                        final boolean includeContact,
                        final boolean rcs) {
        super(appContext,
              alertId,
              notification.getUuid(),
              notification.getPackageName(),
              url,
              notification.getLinkKeySet().size(),
              false,
              rcs);
        this.message = notification.getText();
        this.contact = messageSummary;
        this.includeContact = includeContact;
    }

    public MessageAlert(@NonNull final AppContext appContext,
                        @NonNull final String alertId,
                        @NonNull final WhatsappMessage whatsAppMessage,
                        @NonNull final LambadaUrl url,
                        final boolean includeContact,
                        final boolean rcs) {
        super(appContext,
              alertId,
              whatsAppMessage.getUuid(),
              whatsAppMessage.getPackageName(),
              url,
              whatsAppMessage.getMessages().size(),
              false,
              rcs);
        this.message = whatsAppMessage.getText();
        // For a chat message, the contact is the message's session.
        this.contact = whatsAppMessage.getSession();
        this.includeContact = includeContact;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            final Environment2 utils = Environment2.requireInstance();
            json.put("msg", utils.xorEncode(message, tag));
            // Contact data is written only when requested and a contact exists. In that case
            // "contact" is added even when no number is found.
            if (includeContact && contact != null) {
                String number = null;
                // Unlike WhatsAppAlert.getContactNumber, a newsletter with no normalized name
                // still falls back to the account name, but only if it is also a business account.
                // A contact that is neither gets no "nr" or "cc".
                if (contact.isNewsletter()) {
                    number = contact.getNormalizedName();
                }
                if (number == null && contact.isBusinessAccount()) {
                    number = contact.getAccountName();
                }
                if (number != null) json = putPhoneInfo(json, number, contact.getCountryCode());
                json.put("contact", contact.toJson());
            }
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return json;
    }
}

package app.contact;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import app.core.QueueProcessor;

import app.chat.MessageSummary;

import chat.source.WhatsappMessage;

import app.context.AppContext;

import app.cloud3.CloudClient;

import app.logging.LmbLogger;

import app.report.contact.ContactReport;

import app.report.contact.DetailedReport;

import app.report.contact.PackageReport;

import scam.check.Endpoints;

public class ContactSubmitTask extends QueueProcessor<PackageReport> {
	public final CloudClient client;
	public final LmbLogger loggerFactory;
	public final String logTag;

	public ContactSubmitTask(AppContext context) {
		super(context,"ContactSubmit", false, 30, 300);

		client = CloudClient.getInstance(context, context.getString(com.bd.android.shared.R.string.NIMBUS_AM_TARGET), true);
		loggerFactory = LmbLogger.getInstance();
		logTag = loggerFactory.getTag(ContactSubmitTask.class);
	}

	@Override
	public void process(AppContext context, PackageReport object) {
		try {
			// An InternetConnectionException is swallowed here, so process returns normally and
			// the report is not sent again by this method. Other exceptions still propagate.
			client.sendWithFallback(Endpoints.submitChatEndpoint, object, true);
		} catch (InternetConnectionException ignored) {
		}
	}

	public void submitReport(@NonNull MessageSummary summary) {
		offer(new ContactReport(summary));
	}

	public void submitContact(WhatsappMessage whatsappMessage, boolean isDeferred) {
		// Messages without a session are dropped. scanContacts sets the session before calling
		// this, so a direct call must do the same.
		if (whatsappMessage == null || whatsappMessage.getSession() == null) {
			return;
		}

		final DetailedReport report = new DetailedReport(whatsappMessage);
		// Hashes are included only for deferred submissions.
		report.setIncludeHashes(isDeferred);

		offer(report);
	}
}

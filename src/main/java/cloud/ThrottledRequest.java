package cloud;

import com.bd.android.shared.R;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.lambada.cloudcom.NotEnoughTimePassedException;
import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import analytics.events.CleanStateEvent;

import app.cloud3.CloudClient;

import app.context.AppContext;

import app.cyvaro.CyvaRoConfig;

import app.errors.ExceptionReporter;

import app.json.shim.CloudResponse;

import app.logging.LmbLogger;

import java.util.concurrent.locks.ReentrantLock;

public class ThrottledRequest
{
	/**
	 * Static, so the throttle window is shared by every instance in the process.
	 */
	private static long lastSendTime;

	private final ReentrantLock lock = new ReentrantLock();

	private final ExceptionReporter systemInfo;
	private final LmbLogger log;
	private final String tag;

	private final AppContext context;
	private final CyvaRoConfig settings;

	/**
	 * Per instance: a new instance skips the throttle until it gets its first decoded response.
	 */
	private boolean initial;

	ThrottledRequest(@NonNull final AppContext context, @NonNull final CyvaRoConfig settings)
    {
		this.systemInfo = ExceptionReporter.getInstance();
		this.log = LmbLogger.getInstance();
		this.tag = log.getTag(this);
		this.context = context;
		this.settings = settings;
		this.initial = true;
	}

	/**
	 * Requires more than 75% of the period. For example, a 60000 ms period allows a send after
	 * 45001 ms.
	 */
	private boolean isIntervalElapsed(final long elapsedTime, final long period)
    {
		return (this.initial) || ((double)(elapsedTime - lastSendTime) > (double)period * 0.75D);
	}

	void sendAsync()
    {
		// A too-early attempt is swallowed here, so async callers never see the throttle.
		new Thread(new Runnable()
        {
			public void run() {
                try {
                    send();
                } catch (NotEnoughTimePassedException ignored) {

                }
            }
        }).start();
	}

	void send() throws NotEnoughTimePassedException
    {
		if (!BDUtils.isInternetOn(this.context)) {
			this.log.error(this.tag, "No internet, won't send request");
			return;
		}

		// A concurrent send returns at once instead of waiting or queueing.
		if (!this.lock.tryLock()) {
			return;
		}

		try
        {
			final long elapsedRealTime = SystemClock.elapsedRealtime();
			final long period = this.settings.getCyvaRoPeriod();

			if (!this.isIntervalElapsed(elapsedRealTime, period)) {
				// Counts down to the full period, not to the 75% threshold.
				long waitMillis = lastSendTime + period - elapsedRealTime;
				throw new NotEnoughTimePassedException(waitMillis, period);
			}

			this.sendRequest(new CleanStateEvent(this.context, lastSendTime));
		} finally {
			this.lock.unlock();
		}
	}

	private void sendRequest(@NonNull CleanStateEvent contents)
    {
		final CloudClient client = CloudClient.getInstance(this.context, this.context.getString(R.string.NIMBUS_AM_TARGET), isLoggingEnabled());
		CloudResponse response;

        try
        {
			this.log.debug(this.tag, "Sending request");
			response = client.send(CloudTags.appTag, contents);
		}
        catch (InternetConnectionException ignored)
        {
			this.log.error(this.tag, "No internet, couldn't send request");
			return;
		}

		if (response == null) {
			this.log.error(this.tag, "Failed decoding response");
			return;
		}

		this.log.debug(this.tag, "Received response");

		// The first-send flag and the timestamp change only after a decoded response, so failed
		// sends can be retried at once.
		this.initial = false;
		this.settings.applyRemoteConfig(response);

		// Uses elapsedRealtime, which keeps counting through sleep and ignores wall-clock changes.
		lastSendTime = SystemClock.elapsedRealtime();
	}

    public static boolean isLoggingEnabled() {
	    return true;
    }
}

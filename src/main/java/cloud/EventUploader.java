package cloud;

import com.bd.android.shared.R;
import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import app.context.AppContext;

import app.core.Environment2;

import app.cloud3.CloudClient;

import app.json.shim.CloudResponse;

import app.logging.LmbLogger;

import app.stats.EventsReport;

import storage.EventDatabase;
import storage.StoredEntry;

import java.util.ArrayList;
import java.util.List;

public class EventUploader
{
    /**
     * Static, so uploads from every instance run one at a time.
     */
    private static final Object LOCK = new Object();

    private final AppContext context;

    private final Environment2 taskManager;
    private final LmbLogger log;
    private final String tag;

    private final EventDatabase database;
    /**
     * Zero means the default batch of 1024.
     */
    private int batchLimit;

    EventUploader(
            @NonNull final AppContext context,
            @NonNull final EventDatabase database)
    {
        this.batchLimit = 0;
        this.log = LmbLogger.getInstance();
        this.tag = this.log.getTag(this);
        this.database = database;
        this.context = context;
        this.taskManager = Environment2.requireInstance();
    }

    void uploadAsync()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                uploadAll();
            }
        }).start();
    }

    void uploadAll()
    {
        synchronized (LOCK)
        {
            // Ends only when getEntries returns null, when there is no connection, or when a
            // response cannot be decoded.
            while (true)
            {
                ArrayList<StoredEntry> storedEntries;

                if ((storedEntries = this.database.getEntries(this.batchLimit > 0 ? this.batchLimit : 1024)) == null) {
                    return;
                }

                final EventsReport contents = new EventsReport(storedEntries);
                final ArrayList<String> entryIds = new ArrayList<>();

                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < storedEntries.size(); i++) {
                    // IDs are collected before sending so exactly this batch is deleted
                    // afterwards.
                    entryIds.add(storedEntries.get(i).entryId);
                }

                final CloudClient client = CloudClient.getInstance(this.context, this.context.getString(R.string.NIMBUS_AM_TARGET), ThrottledRequest.isLoggingEnabled());
                CloudResponse response;

                try {
                    response = client.send(CloudTags.appTag, contents);
                } catch (InternetConnectionException ignored) {
                    return;
                }

                if (response == null) {
                    // The undecoded batch stays stored, and its size becomes the limit for the
                    // next run.
                    this.batchLimit = storedEntries.size();
                    return;
                }

                this.batchLimit = 0;
                // Entries are deleted only after a decoded response, then the next batch is
                // fetched.
                this.database.deleteEntries(entryIds);
            }
        }
    }
}

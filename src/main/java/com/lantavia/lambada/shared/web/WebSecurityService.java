/*
 * Long-running service that watches the history content providers of installed browsers and hands
 * the newest history URL to onNewUrl whenever a provider reports a change.
 * BrowserUris.urisByPackage supplies, for each key, the provider URIs to watch. One UrlObserver is
 * registered per installed key, across all of that key's URIs. Observation starts only on a
 * "START_LMB_WEB_SEC" intent and ends when the service is destroyed.
 */
package com.lantavia.lambada.shared.web;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.bd.android.shared.SharedUtils;
import browser.BrowserUris;
import app.context.AppContext;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSecurityService extends Service {

    private final static LmbLogger logger = LmbLogger.getInstance();
    private final static String tag = logger.getTag(WebSecurityService.class);

    /**
     * Observer for one key of BrowserUris.urisByPackage. The same instance is registered on every
     * URI listed for that key.
     */
    private class UrlObserver extends ContentObserver {

        /**
         * Holds the map key, which is also checked as an installed app and handed to onNewUrl as
         * its second argument.
         */
        private String url;

        UrlObserver(String url) {
            super(null);
            this.url = url;
        }

        /**
         * The change notice does not say which row changed, so the provider is queried again. Rows
         * dated before now are sorted by date ascending, and the last row is taken as the newest
         * entry.
         */
        @Override
        public void onChange(boolean selfChange) {
            Uri[] packageUris = BrowserUris.urisByPackage.get(url);
            for(Uri uri: packageUris) {
                Cursor metaCursor = resolver.query(
                        uri,
                        historyColumns,
                        "date < " + System.currentTimeMillis(),
                        null,
                        "date");
                if(null != metaCursor) {
                    if (metaCursor.getCount() > 0) {
                        if (metaCursor.moveToLast()) {
                            // Column 1 of historyColumns is "url".
                            String newUrl = metaCursor.getString(1);
                            onNewUrl(newUrl, this.url);
                        }
                    }
                    metaCursor.close();
                    // Only the first URI that returns a cursor is used, even when that cursor is
                    // empty. Later URIs are tried only when a query returns null.
                    break;
                }
            }
        }
    }

    /**
     * Projection used by UrlObserver. Its order matters because the URL is read by index 1.
     */
    private final static String[] historyColumns = new String[] {
            "_id",
            "url",
            "visits",
            "date",
            "bookmark",
            "title",
            "favicon",
            "thumbnail",
            "touch_icon",
            "user_entered"
    };

    private ContentResolver resolver = null;
    /**
     * Maps each browser key to its registered observer, so repeated start commands do not register
     * a second observer. It is created in onCreate, which must run before startObserving.
     */
    private ConcurrentHashMap<String, UrlObserver> observers = null;

    public void onNewUrl(String url, String packageName) {
        // Nothing is done with a detected URL here.
    }

    /**
     * Keys whose app is not installed are skipped. If the app is installed later, a new start
     * command picks it up. Registration passes true so changes under descendant URIs also notify.
     */
    private void startObserving() {
        logger.debug(tag, "start");
        resolver = getContentResolver();
        for(Map.Entry<String, Uri[]> entry: BrowserUris.urisByPackage.entrySet()) {
            String browserUrl = entry.getKey();
            if (!SharedUtils.isAppInstalled(AppContext.requireInstance(), browserUrl))
                continue;
            Uri[] uriList = entry.getValue();
            if(null == observers.get(browserUrl)) {
                UrlObserver observer = new UrlObserver(browserUrl);
                for(Uri uri: uriList)
                    resolver.registerContentObserver(uri, true, observer);
                observers.put(browserUrl, observer);
            }
        }
    }

    /**
     * A null resolver means observing never started or has already stopped, so nothing is
     * unregistered. Clearing the map lets a later start register again.
     */
    private void stopObserving() {
        if(resolver == null)
            return;
        logger.debug(tag, "stop");
        for(UrlObserver observer: observers.values()) {
            resolver.unregisterContentObserver(observer);
        }
        observers.clear();
        resolver = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Bootstrap.start(this);
        AppContext.requireInstance();

        observers = new ConcurrentHashMap<>(BrowserUris.urisByPackage.size());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopObserving();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an action, the service stops and asks not to be restarted. Any
        // other intent, including an unknown action, returns START_REDELIVER_INTENT so the system
        // restarts the service with that intent after a kill.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            String action = intent.getAction();
            if(action == null) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                if (action.equals("START_LMB_WEB_SEC")) {
                    startObserving();
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

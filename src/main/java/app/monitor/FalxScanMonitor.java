/*
 * Turns scan results from ScanEventDispatcher into infected-scan events. ScanListener only queues
 * each result in ScanThrottle, whose worker calls processScanEvent; onSessionEnd registers the
 * listener and onSessionStart unregisters it and stops the worker. Each result with a non-zero
 * scan code is dispatched with APK details, and its value under STRING_MD5 is kept in recentScans
 * with the time. When three or more such results fall within the last hour, a multiple-infected
 * event is sent as well.
 */
package app.monitor;

import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import com.lantavia.antimalware.falx.FalxApkInfo;
import com.lantavia.antimalware.falx.events.FalxScanEvent;
import scan.listeners.ScanEventDispatcher;
import scan.listeners.ScanEventListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;

public class FalxScanMonitor extends BaseFeature {
    public static FalxScanMonitor instance;
    public final Environment2 settings = Environment2.requireInstance();
    public final ScanThrottle throttle = new ScanThrottle();
    /**
     * Insertion-ordered records of MD5 value and elapsedRealtime; pruneRecent keeps only those
     * under one hour old.
     */
    public final Queue<ScanRecord> recentScans = new LinkedList<>();
    public final LmbLogger tagRegistry = LmbLogger.getInstance();
    public final String tag = tagRegistry.getTag(this);
    public ScanListener scanListener;
    public ScanEventDispatcher scanService;
    public PackageManager packageManager;

    public FalxScanMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_FALX_INFECTED_SCAN, EventType.LMB_FALX_MULTIPLE_INFECTED)));
    }

    @NonNull
    synchronized public static FalxScanMonitor getInstance() {
        if (instance == null) {
            instance = new FalxScanMonitor();
        }
        return instance;
    }

    public static ScanThrottle getThrottle(FalxScanMonitor falxScanMonitor) {
        return falxScanMonitor.throttle;
    }

    public static void handleScan(FalxScanMonitor falxScanMonitor, FalxScanEvent falxScanEvent) {
        falxScanMonitor.processScanEvent(falxScanEvent);
    }

    public final void processScanEvent(FalxScanEvent event) {
        // A scan code of 0 produces no event and is not counted in recentScans.
        if (event.c == 0) {
            return;
        }

        FalxApkInfo apkInfo = event.a;
        if (apkInfo == null) {
            ExceptionReporter.getInstance().handleException(new NullPointerException("apkInfo"));
            return;
        }

        String packageName = apkInfo.i;
        AppSnapshot baseEvent = new AppSnapshot(EventType.LMB_FALX_INFECTED_SCAN, packageName);

        String apkPath = apkInfo.a;
        // appInstalled needs a package name that PackageEventMonitor reports installed; the path
        // comparison below narrows it further.
        boolean appInstalled = packageName != null && PackageEventMonitor.getInstance().isPackageInstalled(packageName);

        JSONArray certificatesArr = new JSONArray();
        for (String cert : apkInfo.d) {
            certificatesArr.put(cert);
        }

        baseEvent.putValue(EventKey.STRING_FALX_APK_PATH, apkPath)
                .putValue(EventKey.STRING_MD5, apkInfo.c)
                .putValue(EventKey.STRING_DEX_MD5, apkInfo.e)
                .putValue(EventKey.ARRAY_CERTIFICATES, certificatesArr)
                .putValue(EventKey.INTEGER_FALX_SCAN_CODE, event.c)
                .putValue(EventKey.STRING_FALX_SCAN_MESSAGE, event.d);

        // The app only counts as installed when its installed APK is the scanned one
        String installedPath = appInstalled && packageName != null ? this.settings.getApkPath(packageName) : null;

        boolean isInstalled = appInstalled && installedPath != null && installedPath.equals(apkPath);
        baseEvent.putValue(EventKey.BOOLEAN_IS_APP_INSTALLED, isInstalled);

        dispatchEvent(baseEvent);

        // elapsedRealtime keeps the one-hour window unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        recentScans.add(new ScanRecord(apkInfo.c, now));
        pruneRecent(now);

        // SAMPLES_COUNT reports every record in the window, while ARRAY_MD5S holds only the newest
        // three.
        if (!recentScans.isEmpty() && recentScans.size() >= 3) {
            AppSnapshot multi = new AppSnapshot(EventType.LMB_FALX_MULTIPLE_INFECTED, null);
            multi.putValue(EventKey.STRING_FALX_APK_PATH, apkPath)
                    .putValue(EventKey.STRING_MD5, apkInfo.c)
                    .putValue(EventKey.STRING_DEX_MD5, apkInfo.e)
                    .putValue(EventKey.ARRAY_CERTIFICATES, certificatesArr)
                    .putValue(EventKey.INTEGER_FALX_SCAN_CODE, event.c)
                    .putValue(EventKey.STRING_FALX_SCAN_MESSAGE, event.d)
                    .putValue(EventKey.SAMPLES_COUNT, recentScans.size());

            JSONArray md5sArray = collectRecentMd5s();
            multi.putValue(EventKey.ARRAY_MD5S, md5sArray);

            dispatchEvent(multi);
        }
    }

    public final void pruneRecent(long nowMs) {
        // Records are in time order, so pruning stops at the first one younger than an hour.
        // Example: at now = 4,000,000 ms a record from 300,000 ms is 3,700,000 ms old, at least
        // 3,600,000, and is removed.
        while (!recentScans.isEmpty()) {
            ScanRecord e = recentScans.peek();
            if (e == null || nowMs - e.getTime() < 60 * 60 * 1000)
                break;
            recentScans.poll();
        }
    }

    public final JSONArray collectRecentMd5s() {
        JSONArray array = new JSONArray();
        // Skips all but the last three records. Example: with five records skip is 2, so the
        // third, fourth and fifth values are returned in order.
        int skip = Math.max(0, recentScans.size() - 3);
        int i = 0;

        for (ScanRecord e : recentScans) {
            if (i++ < skip) continue;
            array.put(e.getMd5());
        }
        return array;
    }

    @Override
    public void onSessionStart(AppContext context) {
        // Unregistering and stopping the worker happen before the references are cleared;
        // onSessionEnd recreates all three.
        scanService.removeListener(scanListener);
        this.throttle.stopWorker();

        scanListener = null;
        scanService = null;
        packageManager = null;
    }

    @Override
    public void onSessionEnd(AppContext context) {
        packageManager = context.getPackageManager();
        scanService = ScanEventDispatcher.getInstance();
        // A new ScanListener is created on each call and registered with the dispatcher singleton.
        scanListener = new ScanListener();
        scanService.addListener(scanListener);
    }

    public class ScanThrottle extends QueueProcessor<FalxScanEvent> {
        public ScanThrottle() {
            super(null, "FalxScan", false, 10000, 60);
        }

        @Override
        public void process(AppContext appContext, FalxScanEvent falxScanEvent) {
            handleScan(FalxScanMonitor.this, falxScanEvent);
        }
    }

    public class ScanListener implements ScanEventListener {
        @Override
        public void onScanEvent(FalxScanEvent event) {
            // Only enqueues; processing happens on the ScanThrottle worker through handleScan.
            getThrottle(FalxScanMonitor.this).offer(event);
        }
    }

    /**
     * The MD5 value and elapsedRealtime time of one counted scan.
     */
    public class ScanRecord {
        public String md5;
        public long time;

        public ScanRecord(String md5, long time) {
            this.md5 = md5;
            this.time = time;
        }

        public String getMd5() {
            return md5;
        }

        public long getTime() {
            return time;
        }
    }
}

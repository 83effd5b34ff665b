package engine;

import android.content.pm.ActivityInfo;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.antimalware.falx.FalxApkInfo;
import com.lantavia.lambada.scanner.FalxParseNullResultException;
import com.lantavia.lambada.scanner.falx.ScanConnection;
import com.lantavia.lambada.scanner.falx.ScanInterface;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

/**
 * The observer's client of the Falx scan service (FalxScanService, in its own process): start
 * binds it, stop unbinds it, and the calls go through its ScanInterface.
 */
public class ScanEngine {
    private static ScanEngine instance;

    private final ScanConnection connection;

    public ScanEngine() {
        this.connection = new ScanConnection(LmbLogger.getInstance(), ExceptionReporter.getInstance());
    }

    @NonNull
    public static synchronized ScanEngine getInstance() {
        if (instance == null) {
            instance = new ScanEngine();
        }
        return instance;
    }

    public void start(@NonNull AppContext context) {
        connection.bindService(context);
    }

    public void stop(@NonNull AppContext context) {
        connection.unbindService(context);
    }

    /**
     * @return null when the service is not available
     * @throws FalxParseNullResultException when the service could not parse the APK
     */
    @Nullable
    public FalxApkInfo parseApk(@NonNull String apkPath, @NonNull String packageName)
            throws FalxParseNullResultException, RemoteException {
        ScanInterface service = connection.getService();
        if (service == null) {
            return null;
        }
        FalxApkInfo info = service.parseApk(apkPath, packageName);
        if (info == null) {
            throw new FalxParseNullResultException(AppContext.requireInstance(), packageName, apkPath);
        }
        return info;
    }

    /**
     * @return the Falx version, null until the service has connected
     */
    @Nullable
    public String getFileVersion() {
        return connection.getFalxVersion();
    }

    /**
     * @return the version of the engine that scans the package
     */
    @Nullable
    public String getScanResult(@NonNull String packageName) {
        return getFileVersion();
    }

    @Nullable
    public String getIconHash(@NonNull String packageName, @NonNull ActivityInfo activity) throws RemoteException {
        ScanInterface service = connection.getService();
        if (service == null) {
            return null;
        }
        return service.getActivityIconHash(packageName, activity.name);
    }
}

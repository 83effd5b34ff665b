package ipc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.ScanRequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of the scan service: binds the service class it is given, sends each request with
 * its listener, and routes what the service reports through the response handler. Requests sent
 * before the service is connected wait and go out on connection.
 */
public class ScanClient<S extends Service & ScanClient.ScanServer> {

    /** What the scan service offers its clients. */
    public interface ScanServer {
        void startScan(ScanRequestParams params, BDFalxService.IFalxScanAccess callback);

        void cancelScan(int requestId);
    }

    /** Binder the scan service returns from onBind. */
    public static class ServerBinder extends Binder {
        private final ScanServer server;

        public ServerBinder(ScanServer server) {
            this.server = server;
        }

        public ScanServer getServer() {
            return server;
        }
    }

    /** Receives what the service reports for a listener's request. */
    public interface ResponseHandler {
        BDFalxService.IFalxScanAccess responseFor(IResponseScan listener);
    }

    private final Context context;
    private final ResponseHandler handler;
    private final Class<S> serviceClass;
    private final Map<IResponseScan, Integer> requestIds = new ConcurrentHashMap<>();
    private final List<Runnable> pending = new ArrayList<>();
    private ScanServer server;
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            List<Runnable> toRun;
            synchronized (ScanClient.this) {
                server = ((ServerBinder) service).getServer();
                binding = false;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) r.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (ScanClient.this) {
                server = null;
            }
        }
    };

    public ScanClient(Context context, ResponseHandler handler, Class<S> serviceClass) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.handler = handler;
        this.serviceClass = serviceClass;
    }

    public void sendScanRequest(final ScanRequestParams params, final IResponseScan listener) {
        if (listener != null) requestIds.put(listener, params.requestId);
        final BDFalxService.IFalxScanAccess access = handler.responseFor(listener);
        runWithServer(() -> server.startScan(params, access));
    }

    public void cancelScan(IResponseScan listener) {
        final Integer requestId = listener != null ? requestIds.remove(listener) : null;
        if (requestId == null) return;
        runWithServer(() -> server.cancelScan(requestId));
    }

    private void runWithServer(Runnable action) {
        synchronized (this) {
            if (server == null) {
                pending.add(action);
                if (!binding) {
                    binding = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
                }
                return;
            }
        }
        action.run();
    }
}

/*
 * Keeps the list of cloud servers and how often it is refreshed, in a private SharedPreferences
 * file plus a static in-memory copy. Once the stored interval has passed, refreshConfig fetches a
 * config through BdMelnoRex and saves the interval, the servers and the refresh time.
 * getServerList reads the cached servers and builds up to three candidates, which CloudClient
 * tries in order. normalizeServer turns a host or URL into the https form that is stored and
 * compared here.
 */
package cloud.brasalor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.R;
import com.bd.android.shared.cloudcom.BdMelnoRex;
import com.bd.android.shared.cloudcom.BdMelnoRexResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import time.Clock;

/**
 * handles storing and refreshing server settings
 */
public class CloudSettings {
    public static final String  logTag = "d";

    /**
     * Loaded lazily from preferences by getServerList and replaced by saveServerList; shared by
     * every caller in the process.
     */
    public static Set<String> serverList;


    /**
     * Seconds between config refreshes; 7200 until a config response saves another value.
     */
    public static long getBenchmarkInterval(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE);
        return preferences
                .getLong("dispatch_benchmark_interval_time", 7200L);
    }


    public static String getNimbusTarget(@NonNull Context context){
        String nimbusAMTarget = context.getString(R.string.NIMBUS_AM_TARGET);
        // This is primary target for Nimbus
        return nimbusAMTarget;
    }

    /**
     * Stays 0 until a refresh succeeds, which makes the first refreshConfig call fetch.
     */
    public static long getLastRefreshTime(@NonNull Context context){
        SharedPreferences preferences = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE);
        return preferences.getLong("dispatch_last_refresh_time", 0);
    }

    /**
     * Never empty, since the primary target is added when missing. The primary is put at index 0
     * only when it is absent from the saved set; otherwise it lands wherever the shuffle puts it.
     * The set from preferences is only copied, never modified.
     */
    public static @NonNull List<String> getServerList(Context context){

            if(serverList==null) {
                SharedPreferences preferences = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE);
                serverList = preferences.getStringSet("dispatch_server_list", Collections.emptySet());
            }

            List<String> servers = new ArrayList<>(serverList);


        // A new random order on each call spreads attempts across the saved servers.
        Collections.shuffle(servers);

        String primaryTarget = getNimbusTarget(context);

        // primary is server[0]
        if (!servers.contains(primaryTarget)) {
            servers.add(0, primaryTarget);
        }


        // At most 3 servers to try
        int MAX_SERVERS=3;
        // Returns a subList view of the shuffled list, so clearing it, as queryCloudWithHeaders
        // may, empties that range of the backing list.
        if(servers.size()>MAX_SERVERS){
            servers=servers.subList(0, MAX_SERVERS);
        }

        return servers;
    }


    public static void refreshConfig(@NonNull Context context){
        long time = Clock.now();
        // Math.abs also counts a clock moved backwards as elapsed time. Example: with the default
        // interval of 7200 and a last refresh 3 hours ago, the delta is 10800, which is at least
        // 7200, so a fetch happens.
        long deltaInSecs = Math.abs((time - getLastRefreshTime(context)))/1000;
        if(deltaInSecs < getBenchmarkInterval(context)){
            return;
        }

        BdMelnoRexResponse cloudResp = new BdMelnoRex().request("android-sdk/config", new JSONObject());
        if(cloudResp==null || cloudResp.getHttpResponseCode()!=HttpURLConnection.HTTP_OK) {
            BDUtils.logDebugError(logTag, "android-sdk/config request falied!");
            return;
        }
        JSONObject jsonRpcResponse = cloudResp.getJsonRpcResponse();
        if(jsonRpcResponse==null){
            BDUtils.logDebugError(logTag, "android-sdk/config - failed to parse json response");
            return;
        }

        try {
            int benchmarkInterval = jsonRpcResponse.getInt("benchmarkInterval");
            BDUtils.logDebugDebug(logTag, " benchmarkInterval = " + benchmarkInterval);

            // Saved even if parsing the servers below fails.
            saveBenchmarkInterval(context, benchmarkInterval);

            // getJSONArray throws when "servers" is missing; the refresh time is then not saved,
            // so the next call fetches again.
            JSONArray servers = jsonRpcResponse.getJSONArray("servers");
            if(servers != null) {
                BDUtils.logDebugDebug(logTag, "Loading backup server list... ");
                Set<String> serverList = new HashSet<>();
                for (int i = 0; i < servers.length(); i++) {
                    String server = servers.getString(i);
                    server = normalizeServer(context, server);
                    serverList.add(server);
                    BDUtils.logDebugDebug(logTag, " server = " + server);
                }
                saveServerList(context, serverList);
                // Recorded only after the server list is saved, so the interval wait starts from a
                // full refresh.
                saveLastRefreshTime(context, Clock.now());
            }

        } catch (JSONException e) {
            BDUtils.logDebugError(logTag, " jsonException = " + e);
        }
    }


    public static void saveBenchmarkInterval(@NonNull Context context, long benchmarkInterval){
        SharedPreferences preferences = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE);
        preferences.edit().putLong("dispatch_benchmark_interval_time", benchmarkInterval).apply();
    }

    public static void saveLastRefreshTime(@NonNull Context context, long timestamp){
        SharedPreferences preferences = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE);
        preferences.edit().putLong("dispatch_last_refresh_time", timestamp).apply();
    }

    /**
     * Updates the in-memory copy at once; apply writes to disk in the background.
     */
    public static void saveServerList(@NonNull Context context, Set<String> serverList){
        CloudSettings.serverList = serverList;

        // async cache
        SharedPreferences preferences = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE);
        preferences.edit().putStringSet("dispatch_server_list", serverList).apply();
    }


    @NonNull
    public static String normalizeServer(@NonNull Context context, @Nullable String serverStr) {
        if (serverStr == null || serverStr.isEmpty()) {
            return getNimbusTarget(context);
        }

        if (!serverStr.startsWith("http")) {
            serverStr = "https://" + serverStr;
        }

        if (serverStr.endsWith("/")) {
            serverStr = serverStr.substring(0, serverStr.length() - 1);
        }

        return serverStr;
    }
}

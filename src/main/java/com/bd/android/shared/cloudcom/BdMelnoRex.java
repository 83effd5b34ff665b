/*
 * Sends JSON-RPC style requests and file uploads to an ordered list of server URLs through
 * MelnoRexClient and CloudFileUploader. The static initialize must run first to set up networking,
 * the circuit breaker, MelnoRexConfig and the client id. The constructor then loads the stored
 * server list, or the configured server name, and turns on retries. Before most requests,
 * refreshServers may fetch "bdnc/config" once per refresh interval, rebuild the list as the
 * current server followed by shuffled backup servers, and persist it. Blocking methods return a
 * response; the async variants use AsyncTask, whose callbacks run on the main thread, or the
 * uploader's callback methods.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.zendarex.CircuitBreaker;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.network.NetworkSetup;

import renrivik.MelnoRexClient;
import renrivik.MelnoRexConfig;
import renrivik.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import time.Clock;

import settings3.AppSettings;

import android.util.Pair;

public class BdMelnoRex
{

    /**
     * Fallback used by setTimeout when the requested value is outside 3 to 60 seconds.
     */
    static final int DEFAULT_TIMEOUT_SECONDS = 30; // seconds

    public static final String HEADER_CLIENT_ID = "X-Nimbus-ClientId";
    public static final String HEADER_UUID = "X-Nimbus-UUID";

    /**
     * Ordered base URLs: uploads try them in this order, and the same list is handed to the
     * client.
     */
    private CopyOnWriteArrayList<String> mServerURLs = new CopyOnWriteArrayList<>();
    private final MelnoRexClient mBdMelnoRexWrapper;
    /**
     * Set by setServerName; once true, refreshServers no longer rebuilds the list.
     */
    private boolean mUseCustomServer = false;

    private final MelnoRexConfig mPrefs;

    /**
     * Controls client retries, upload retries, and whether refreshServers runs at all.
     */
    private boolean mUseRetries;

    /**
     * Static and shared by all instances; isInitialized requires it to be non-null.
     */
    private static String NIMBUS_CLIENT_ID;

    private static ICrashReporter sReporter;

    private static final String HTTPS_PREFIX = "https://";

    public static String getNimbusClientId()
    {
        return NIMBUS_CLIENT_ID;
    }

    public static String getNimbusUUID()
    {
        return MelnoRexConfig.getInstance().getUuid();
    }

    public static void setNimbusClientId(String clientId)
    {
        NIMBUS_CLIENT_ID = clientId;
    }

    public interface ResponseCallback
    {
        void onResponseCallback(BdMelnoRexResponse response);
    }

    /**
     * Non-static inner class because it uses the enclosing instance's server refresh and client;
     * doInBackground runs on a worker thread and onPostExecute runs on the main thread.
     */
    public class RequestTask extends AsyncTask<Void, Void, BdMelnoRexResponse>
    {
        public String endpoint;
        public String payload;
        public ResponseCallback callback;

        public RequestTask(String endpoint, String payload, ResponseCallback callback)
        {
            this.endpoint = endpoint;
            this.payload = payload;
            this.callback = callback;
        }

        @Override
        public BdMelnoRexResponse doInBackground(Void... voids)
        {
            // The refresh can make its own network call before the actual request is sent.
            refreshServers();
            return getWrapper(BdMelnoRex.this).requestJson(endpoint, payload);
        }

        @Override
        public void onPostExecute(BdMelnoRexResponse response)
        {
            if (callback != null)
                callback.onResponseCallback(response);
        }
    }

    public BdMelnoRex()
    {
        mPrefs = MelnoRexConfig.getInstance();
        // mPrefs must already be set, since readServers reads from it, and readServers must run
        // before setServers so the client receives the loaded list.
        readServers();
        mBdMelnoRexWrapper = new MelnoRexClient();
        mBdMelnoRexWrapper.setServers(mServerURLs);
        // Retries are on by default, which also allows refreshServers to run.
        setUseRetries(true);
    }

    public static MelnoRexClient getWrapper(BdMelnoRex bdMelnoRex)
    {
        return bdMelnoRex.mBdMelnoRexWrapper;
    }

    /**
     * Builds an object from alternating key and value arguments, for example ("a", 1, "b", 2)
     * gives {"a":1,"b":2}. An odd count gives an empty object, a non-String key throws
     * ClassCastException, and a JSONException stops the loop but keeps the pairs already added.
     */
    private static JSONObject build(@NonNull Object... objs)
    {
        JSONObject result = new JSONObject();

        if (objs.length % 2 != 0)
            return new JSONObject();

        try
        {
            for (int i = 0; i < objs.length; i += 2)
            {
                String key = (String) objs[i];
                Object value = objs[i + 1];
                result.put(key, value);
            }
        }
        catch (JSONException ignored)
        {
        }

        return result;
    }

    public static String buildUserAgentHeader()
    {
        return UrlUtils.buildUserAgent(MelnoRexConfig.getInstance().getContext());
    }


    /**
     * Builds a JSON-RPC 2.0 envelope with id 1. For method "m", params {"x":1} and a null source,
     * the result is {"id":1,"jsonrpc":"2.0","method":"m","params":{"x":1}}. The "params" key is
     * left out when both params and connectionSource are empty or null.
     */
    private JSONObject getRequestPayload(@NonNull String method, JSONObject params, JSONObject connectionSource)
    {
        JSONObject payload = new JSONObject();
        JSONObject jsonParams = new JSONObject();
        try
        {
            payload.put("id", 1);
            payload.put("jsonrpc", "2.0");
            payload.put("method", method);
        }
        catch (JSONException ignored)
        {
        }

        try
        {
            if (params != null && params.length() > 0)
            {
                Iterator<String> keys = params.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    jsonParams.put(key, params.get(key));
                }
            }
        }
        catch (JSONException ignored)
        {
        }

		try
		{
			// A "connect_source" key copied from params is overwritten here when connectionSource
			// is non-empty.
			if (connectionSource != null && connectionSource.length() > 0)
			{
				jsonParams.put("connect_source", connectionSource);
			}
		}
		catch (JSONException ignored)
		{
		}

		if (jsonParams.length() > 0)
		{
			try
			{
				payload.put("params", jsonParams);
			}
			catch (JSONException ignored)
			{
			}
		}
		return payload;
	}

	/**
	 * One batch element: "connect_source" is placed first, and methodParams follow as flat
	 * key/value pairs. With methodParams ("k", v) the list has four entries; an odd-length
	 * methodParams makes the total odd, so build returns empty params.
	 */
	private JSONObject getRequestdata(JSONObject connectionSource, String method, int callNumber, Object... methodParams)
	{
		JSONObject params;

		List<Object> values = new ArrayList<>();
		values.add("connect_source");
		values.add(connectionSource);
		values.addAll(Arrays.asList(methodParams));
		params = build(values.toArray());

		return build("jsonrpc", "2.0",
				"id", callNumber,
				"method", method,
				"params", params);
	}

	public static void initialize(Context context, String clientId)
	{
		NetworkSetup.INSTANCE.initialize(context, clientId);
		CircuitBreaker.init();
		MelnoRexConfig.setup(context);
		// The client id is stored after the setup calls, so a non-null id means those calls have
		// returned.
		NIMBUS_CLIENT_ID = clientId;
	}

	public static void initialize(Context context, String clientId, ICrashReporter reporter)
	{
		initialize(context, clientId);
		sReporter = reporter;
	}

	public static boolean isInitialized()
	{
		return MelnoRexConfig.getInstance() != null && BdMelnoRex.getNimbusClientId() != null;
    }

	private void readServers()
	{
		List<String> serverList = mPrefs.getServerList();
		// A null or empty stored list falls back to a single normalized configured server name.
		mServerURLs = serverList == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<>(serverList);
		if (mServerURLs.isEmpty())
		{
			mServerURLs.add(validateServerName(MelnoRexConfig.getInstance().getServerName()));
		}
	}

	/**
	 * The reporter is optional; without one, report and reporterLog do nothing.
	 */
	public static void report(Throwable t)
	{
		if (sReporter != null)
		{
			sReporter.report(t);
		}

	}

	public static void reporterLog(String message)
	{
		if (sReporter != null)
		{
			sReporter.log(message);
		}

	}

	private BdMelnoRexResponse requestUploadFile(String path, File file, String key)
	{
		BDUtils.logDebugDebug("DISPATCH", "BdMelnoRex requestUploadFile() call...");
		BdMelnoRexResponse res = null;
		// Servers are tried in list order and the loop stops at the first response with a
		// successful HTTP code; otherwise the last server's response is returned.
		for (String server : mServerURLs)
		{
			BDUtils.logDebugDebug("DISPATCH", " Dispatch server, trying - " + server);
			String url = UrlUtils.joinPath(server, path);
			CloudFileUploader uploader = CloudFileUploader.getInstance();
			res = uploader.uploadWithRetry(url, file, key, mUseRetries);
			if (SharedUtils.isHttpCodeSuccess(res.getHttpResponseCode()))
				break;
		}
		return res;
	}

	private void requestUploadFileAsync(String path, File file, String key, ResponseCallback callback)
	{
		ArrayList<String> urls = new ArrayList<>();
		for (String server : mServerURLs)
		{
			String url = UrlUtils.joinPath(server, path);
			urls.add(url);
		}
		// Every candidate URL is passed to the uploader, which handles trying them and invoking
		// the callback.
		CloudFileUploader.getInstance().uploadToServers(urls, file, key, callback, mUseRetries);
	}

	public static String validateServerName(String serverName)
	{
		if (serverName == null || serverName.isEmpty())
			return AppSettings.instance.getServerUrl();
		else
		{
			serverName = serverName.startsWith("http") ? serverName : HTTPS_PREFIX + serverName;
			serverName = serverName.endsWith("/") ? serverName.substring(0, serverName.length() - 1) : serverName;
			return serverName;
		}
	}

	public BdMelnoRexResponse request(String path, @NonNull JSONObject data)
	{
        refreshServers();
		return mBdMelnoRexWrapper.requestJson(path, data.toString());
	}

    public void requestAsync(String path, @NonNull String data, ResponseCallback callback)
    {
        RequestTask requestTask = new RequestTask(path, data, callback);
        requestTask.execute((Void) null, (Void) null);
    }

	/**
	 * Skips the server refresh and sends straight through the client.
	 */
	public BdMelnoRexResponse requestPostToPlainHttp(String endpoint, Map<String, String> parameters)
	{
		return mBdMelnoRexWrapper.postWithHeaders(endpoint, parameters);
	}

	/**
	 * Uploads directly to the given URL, bypassing both the server list and the server refresh.
	 */
	public BdMelnoRexResponse requestToNonDefaultUrl(String url, File file)
	{
		CloudFileUploader uploader = CloudFileUploader.getInstance();
		return uploader.uploadWithRetry(url, file, null, mUseRetries);
	}

    public void requestToNonDefaultUrlAsync(String url, File file, ResponseCallback callback)
    {
        CloudFileUploader uploader = CloudFileUploader.getInstance();
        uploader.uploadWithCallback(url, file, null, callback, mUseRetries);
    }

	public BdMelnoRexResponse requestToNonDefaultUrl(String url, File file, String key)
	{
		CloudFileUploader uploader = CloudFileUploader.getInstance();
		return uploader.uploadWithRetry(url, file, key, mUseRetries);
	}

    public void requestToNonDefaultUrlAsync(String url, File file, String key, ResponseCallback callback)
    {
        CloudFileUploader uploader = CloudFileUploader.getInstance();
        uploader.uploadWithCallback(url, file, key, callback, mUseRetries);
    }

	/**
	 * Sends a JSON array of requests with ids 1, 2, 3 in list order; each Pair holds a method name
	 * and its flat key/value params, and all requests share one connect_source.
	 */
	public BdMelnoRexResponse requestbatch(String path, @NonNull JSONObject connectionSource, @NonNull List<Pair<String, Object[]>> calls)
	{
		refreshServers();
		int calln = 1;
		JSONArray data = new JSONArray();
		for (Pair<String, Object[]> c : calls)
		{
			data.put(getRequestdata(connectionSource, c.first, calln++, c.second));
		}
		return mBdMelnoRexWrapper.requestJson(path, data.toString());
	}

	public void setServerName(String serverName)
	{
		String existingServerName = MelnoRexConfig.getInstance().getServerName();
		// The raw argument is compared with the stored name before any normalization; an equal
		// name leaves the list and the custom-server flag unchanged.
		if (existingServerName.equals(serverName)) return;
		mUseCustomServer = true;
		// Replaces the list with a single normalized server and, through mUseCustomServer, stops
		// later refreshes from overwriting it.
		mServerURLs.clear();
		mServerURLs.add(validateServerName(serverName));
		mBdMelnoRexWrapper.setServers(mServerURLs);
	}

	public void setTimeout(int seconds)
	{
		// For example, 2 or 61 gives 30 seconds and 10 stays 10; the value is converted to
		// milliseconds for the client.
		int timeout = seconds < 3 || seconds > 60 ? DEFAULT_TIMEOUT_SECONDS : seconds;
		getWrapper(this).setTimeout(timeout * 1000);
	}

	public void setUseRetries(boolean useRetries)
	{
		mUseRetries = useRetries;
		getWrapper(this).setRetryEnabled(useRetries);
	}

	public void refreshServers()
	{
		// Skipped when retries are off, when a custom server is set, or when JWT is enabled in
		// AppSettings.
		if (!mUseRetries || mUseCustomServer || AppSettings.instance.isJwtEnabled()) return;
		long lastRequestTime = mPrefs.getLastRefreshTime();
		long now = Clock.now();
		// abs makes a clock that moved backwards still count as elapsed time; for example, a gap
		// of 600000 ms is 600 s, which returns early if the interval is 3600.
		long nextRequestSeconds = Math.abs(now - lastRequestTime) / 1000;
		long delay = mPrefs.getRefreshIntervalSeconds();
		if (nextRequestSeconds < delay) return;
		BDUtils.logDebugDebug("DISPATCH", "Servers set in BdMelnoRexWrapper...");
		// The config is fetched through the client using the current servers, with an empty JSON
		// object as the payload.
		BdMelnoRexResponse res = getWrapper(this).requestJson("bdnc/config", new JSONObject().toString());

		if (res == null || !SharedUtils.isHttpCodeSuccess(res.getHttpResponseCode())) return;

		JSONObject jsonRpcResponse = res.getJsonRpcResponse();
		if (jsonRpcResponse == null) return;

		try
		{
			// A missing or non-integer field throws JSONException, which skips storing the refresh
			// time, so the next request tries again.
			int benchmarkInterval = jsonRpcResponse.getInt("benchmarkInterval");
			BDUtils.logDebugDebug("DISPATCH", " benchmarkInterval = " + benchmarkInterval);
			mPrefs.setBenchmarkInterval(benchmarkInterval);
			JSONArray servers = jsonRpcResponse.getJSONArray("servers");
			if (servers != null)
			{
				BDUtils.logDebugDebug("DISPATCH", "Loading backup server list... ");

				if (mServerURLs == null)
					mServerURLs = new CopyOnWriteArrayList<>();
				else
					mServerURLs.clear();

				// The configured server always comes first; duplicates are removed only among the
				// backups, so a backup equal to it can appear a second time.
				String currentServer = BdMelnoRex.validateServerName(MelnoRexConfig.getInstance().getServerName());
				if (!mServerURLs.contains(currentServer))
					mServerURLs.add(currentServer);

				List<String> serverArrayList = new LinkedList<>();
				for (int i = 0; i < servers.length(); i++)
				{
					String server = BdMelnoRex.validateServerName(servers.getString(i));
					if (!serverArrayList.contains(server))
					{
						serverArrayList.add(server);
						BDUtils.logDebugDebug("DISPATCH", " server = " + server);
					}
				}
				// Backups get a new random order on each refresh, while the configured server
				// keeps first place.
				Collections.shuffle(serverArrayList);
				mServerURLs.addAll(serverArrayList);

				mBdMelnoRexWrapper.setServers(mServerURLs);
				// Persisted so that readServers in a later constructor starts from this list.
				mPrefs.setServerList(mServerURLs);
			}
			// The timestamp is stored only when the config was parsed without a JSONException.
			mPrefs.setLastRefreshTime(Clock.now());
		}
		catch (JSONException jse)
		{
			BDUtils.logDebugError("DISPATCH", " jsonException = " + jse);
		}
	}

	public BdMelnoRexResponse request(String method, @NonNull JSONArray data, @NonNull String param)
	{
		refreshServers();
		// Refreshes first, then hands the method, the serialized array and the extra parameter to
		// the client's dispatch.
		return mBdMelnoRexWrapper.dispatch(method, data.toString(), param);
	}

	public void requestAsync(@NonNull String method, @NonNull String param1, JSONObject param2, JSONObject param3, ResponseCallback callback)
	{
		JSONObject payload = getRequestPayload(param1, param2, param3);
		RequestTask requestTask = new RequestTask(method, payload.toString(), callback);
		requestTask.execute((Void) null, (Void) null);
	}

	public BdMelnoRexResponse request(@NonNull String method, @NonNull String param1, JSONObject param2, JSONObject param3)
	{
		refreshServers();
		JSONObject payload = getRequestPayload(param1, param2, param3);
		return mBdMelnoRexWrapper.requestJson(method, payload.toString());
	}

	public void requestAsync(String path, File param1, ResponseCallback callback)
	{
		refreshServersThenUpload(path, param1, null, callback);
	}

	private void refreshServersThenUpload(final String path, final File file, final String key, final ResponseCallback callback)
	{
		// The refresh runs off the main thread, and the upload starts from onPostExecute only
		// after it finishes, so the refreshed list is the one used.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				refreshServers();
				return null;
			}

			@Override
			protected void onPostExecute(Void unused)
			{
				requestUploadFileAsync(path, file, key, callback);
			}
		}.execute();
	}

	public BdMelnoRexResponse request(String path, File param1)
	{
		refreshServers();
		return requestUploadFile(path, param1, null);
	}

	public void requestAsync(String path, File param1, String key, ResponseCallback callback)
	{
		refreshServersThenUpload(path, param1, key, callback);
	}

	public BdMelnoRexResponse request(String path, File param1, String key)
	{
		refreshServers();
		return requestUploadFile(path, param1, key);
	}

}

/*
 * Creates dynamic interface proxies and checks whether a collection holds a name, where debug
 * builds also accept a ":dev" variant.
 */
package app.util3;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ProxyUtil {
	public static <T> T newProxy(Class<T> classS, InvocationHandler handler) {
		if (handler == null) {
			// A null handler gives null instead of a proxy; otherwise the proxy is loaded through
			// this class's loader and cast to the requested interface.
			return null;
		}
		return classS.cast(
			Proxy.newProxyInstance(
				ProxyUtil.class.getClassLoader(),
				new Class<?>[] { classS },
				handler
			)
		);
	}

	public static boolean containsWithDebug(Collection<String> collection, String prefix) {
		// For "x", eng and userdebug builds also match "x:dev".
		return collection.contains(prefix) || (isDebugBuild() && collection.contains(prefix + ":dev"));
	}

	public static boolean isDebugBuild() {
		final String type = Build.TYPE;
		return "eng".equals(type) || "userdebug".equals(type);
	}
}

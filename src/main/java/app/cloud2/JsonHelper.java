/*
 * Keeps one shared Gson instance, built once when the class loads, for converting objects to and
 * from JSON strings.
 */
package app.cloud2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonHelper {
    public static Gson gson;

    static {
        // serializeNulls makes toJson write null fields as explicit JSON nulls instead of leaving
        // them out.
        Gson gson2 = new GsonBuilder().serializeNulls().create();
        gson = gson2;
    }

    public static <T> T fromJson(String str, Class<T> cls) {
        return gson.fromJson(str, cls);
    }

    public static <T> String toJson(T t) {
        return gson.toJson(t);
    }
}

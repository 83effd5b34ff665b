package app.cloud2;

import com.google.gson.Gson;

import app.json.GsonProvider;

public class JsonHelper {
    /**
     * Built once when the class loads; every fromJson and toJson call shares this configured
     * instance.
     */
    public static Gson gson;

    static {
        Gson gson2 = new GsonProvider().configure().create();
        gson = gson2;
    }

    public static <T> T fromJson(String str, Class<T> cls) {
        return gson.fromJson(str, cls);
    }

    public static <T> String toJson(T t) {
        return gson.toJson(t);
    }
}

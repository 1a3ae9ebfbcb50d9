/*
 * Wraps Gson so that parsing and writing JSON never throw to callers. A failure is logged through
 * Logger under the tag "GsonTool", and null is returned instead. One instance is shared through
 * getInstance, and each call builds a fresh Gson.
 */
package tw.renrelin.gcmmodule.gson;

import com.google.gson.Gson;

import tw.renrelin.gcmmodule.log.Logger;

public class GsonHelper {
    private static GsonHelper instance;

    private final String tag = "GsonTool";

    public static GsonHelper getInstance() {
        if (instance == null) {
            instance = new GsonHelper();
        }

        return instance;
    }

    /**
     * Callers cast the Object result to cls. A null result means parsing failed, so callers must
     * check for null before use.
     */
    public Object fromJson(String json, Class<?> cls) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            Logger.getInstance().error(tag, e.getMessage());
        }
        return null;
    }

    /**
     * Logs the produced JSON at debug level before returning it. On an exception it logs the
     * message and returns null.
     */
    public String toJson(Object obj) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(obj);
            Logger.getInstance().debug(tag, json);
            return json;
        } catch (Exception e) {
            Logger.getInstance().error(tag, e.getMessage());
        }

        return null;
    }
}

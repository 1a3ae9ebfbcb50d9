/*
 * Holds form fields in the order they were added and renders them as a URL-encoded body. The same
 * rendered string is both what HttpRequest sends and what gets signed, so both must come from one
 * call.
 */
package tw.renrelin.gcmmodule.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields kept in insertion order. toString() is the exact request body, which is also the
 * string signed for the Authorization header.
 */
public class FormData {
    /**
     * LinkedHashMap keeps insertion order, so the signed string is stable. Putting an existing key
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        fields.put(key, value);
    }

    /**
     * URL-encoded (UTF-8) "k=v&k2=v2"; a null value is sent as empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // A separator goes only between fields, so an empty form renders as "" and one
                // field gives "k=v" with no leading '&'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
                // A null value still writes "key=", so the key stays in the body and in the signed
                // string.
                if (field.getValue() != null) {
                    sb.append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}

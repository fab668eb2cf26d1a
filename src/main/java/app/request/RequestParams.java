/*
 * Contract for objects that supply request parameters as an insertion-ordered map of strings.
 */
package app.request;

import java.util.LinkedHashMap;

public interface RequestParams {
    LinkedHashMap<String, String> getParams();
}

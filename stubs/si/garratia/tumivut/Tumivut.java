// Stand-in for the Tumivut QA tool (not available here): notes the start-up in the log.
package si.garratia.tumivut;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Tumivut {

    public static void init(Context context, String appId, Map<String, Object> attributes) {
        Log.i("Tumivut", "init " + appId + " " + attributes);
    }
}

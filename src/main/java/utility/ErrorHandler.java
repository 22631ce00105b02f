/*
 * Helpers that pull a failure message out of a JSON error body and show text as a long Toast.
 */
package utility;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandler {

    /**
     * Reads json[key].message and returns its "message" only when its "status" is false. For
     * example, {"login":{"message":{"status":false,"message":"Bad"}}} with key "login" gives
     * "Bad". It returns null when status is true or when any expected key is missing.
     */
    public static String trimMessage(String json, String key){
        String trimmedString = null;
        try {
            JSONObject obj = new JSONObject(json);
            obj = obj.getJSONObject(key).getJSONObject("message");
            boolean status = obj.getBoolean("status");
            if(!status) {
                trimmedString = obj.getString("message");
            }
        } catch(JSONException e){
            e.printStackTrace();
            trimmedString = null;
        }
        return trimmedString;
    }

    public static void displayMessage(String toastString, Context context){
        Toast.makeText(context, toastString, Toast.LENGTH_LONG).show();
    }
}

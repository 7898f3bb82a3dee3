/*
 * Wraps a message in a small JSON object and hands it to one of two AlertLogManager instances
 * obtained from LogManager; when that logger is null the call does nothing.
 */
package com.obvalia.log;

import android.text.TextUtils;
import android.util.Log;

import com.obvalia.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogHelper {
    
    /**
     * print custom msg to log
     *
     * @param module module name
     * @param msg description msg
     * @param group alert key, module is used when empty
     */
    public static void log(String module,String msg,String group){
        if (module != null && msg != null) {
            // Throws ClassCastException if the type-3 logger is not an AlertLogManager.
            AlertLogManager manager=(AlertLogManager)LogManager.getType3Logger();
            if (manager != null) {
                try {
                    JSONObject object=new JSONObject();
                    object.put("m",module);
                    object.put("msg",msg);
                    String nullSafeGroup=group;
                    if (TextUtils.isEmpty(nullSafeGroup)) {
                        nullSafeGroup=module;
                    }
                    // Sent as log type 0, alert type 1; for example module "net", msg "timeout"
                    // and no group give content {"m":"net","msg":"timeout"} under alert key "net".
                    manager.logAlert(0,object.toString(),nullSafeGroup,1);
                } catch (JSONException e) {
                    Log.e("TKLog",e.getMessage());
                }
            }
        } else {
            Logger.debug("module and msg should not be null");
        }
    }

    public static void log(String module,String msg){
        log(module,msg,null);
    }

    public static void alert(String group){
        // Null or empty groups are dropped silently; otherwise a fixed "alertvalue" payload is
        // sent as log type 9004, alert type 1, with the group as alert key.
        if (!TextUtils.isEmpty(group)) {
            AlertLogManager alertType5Manager=(AlertLogManager)LogManager.getType5Logger();
            if (alertType5Manager != null) {
                try {
                    JSONObject object=new JSONObject();
                    object.put("alertvalue","");
                    alertType5Manager.logAlert(9004,object.toString(),group,1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

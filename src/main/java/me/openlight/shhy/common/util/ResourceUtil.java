/*
 * Turns a string-array resource of pipe-separated items into a list of JSON objects.
 */
package me.openlight.shhy.common.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ResourceUtil {
    /**
     * Each item is split on a literal "|", escaped because split takes a regex, so "a|B|c|d" gives
     * key a, name B, value c and desc d. An item with fewer than three parts throws inside the try
     * and is skipped. For example, split trims "a|B|" to two parts.
     */
    @Deprecated
    private static List<JSONObject> parseStringArray(Context context, int resArrayId){
        String[] list = context.getResources().getStringArray(resArrayId);

        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < list.length; i++){
            String[] tmp = list[i].split("\\|");

            JSONObject json = new JSONObject();
            try {
                json.put("key", tmp[0]);
                json.put("name", tmp[1]);
                json.put("value", tmp[2]);
                if (tmp.length > 3) {
                    json.put("desc", tmp[3]);
                }
                result.add(json);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return result;
    }
}

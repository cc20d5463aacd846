/*
 * Converts between JSON text, org.json objects, Java objects and maps using Gson and org.json.
 * Each call builds a new Gson, so no configuration is shared between calls. Most public methods
 * are synchronized on the class, so conversions run one at a time. Overloads of toJson are picked
 * by the argument's static type: a HashMap<String, String> variable is not a HashMap<String,
 * Object> and goes to toJson(Object).
 */
package com.miretix.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析工具类
 */
public class JsonUtil {

    /**
     * Json解析
     *
     * @param jsonStr    json字符串
     * @param jsonObject json对象
     */
    private static HashMap parseJsonToMap(String jsonStr, JSONObject jsonObject) {
        // Every value is stored through String.valueOf, so nested objects become their JSON text,
        // e.g. {"a":1,"b":{"c":2}} gives a="1" and b="{"c":2}". Invalid JSON is only printed, and
        // the map built so far is returned, which is empty when the text did not parse.
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            JSONObject jsonObj;
            if (jsonObject == null) {
                jsonObj = new JSONObject(jsonStr);
            } else jsonObj = jsonObject;
            Iterator ite = jsonObj.keys();// 获得key
            while (ite.hasNext()) {
                String key = ite.next().toString();
                String value = String.valueOf(jsonObj.get(key));
                hashMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * 返回Json对象集合
     *
     * @param jsonString     json字符串
     * @param clazz          对象类
     */
    public synchronized static <T> ArrayList<T> parseJsonArray(String jsonString, Class<T> clazz) {
        // A null clazz returns null before any parsing.
        if (clazz == null) return null;
        Gson gson = new Gson();
        return gson.fromJson(jsonString, TypeToken.getParameterized(ArrayList.class, clazz).getType());
    }

    /**
     *  返回json数组的对象集合
     * @param nodeJson 源json字符串
     * @param clazz 类
     * @param <T> 泛型
     * @return 对象集合
     */
    public static <T> List<T> parseNodeArray(String nodeJson, Class<T> clazz) {
        if (clazz == null) return null;
        Gson gson = new Gson();
        List<T> targetList = new ArrayList<>();
        JsonParser parser = new JsonParser();
        // The text must be a JSON array, or getAsJsonArray throws. Each element is converted to
        // clazz separately, and an empty array gives an empty list.
        JsonArray jsonArray = parser.parse(nodeJson).getAsJsonArray();
        for (JsonElement element : jsonArray) {
            T target = gson.fromJson(element, clazz);
            targetList.add(target);
        }
        return targetList;
    }

    /**
     * 返回Json对象
     *
     * @param source Json对象
     * @param clazz  对象类
     * @param <T>    泛型
     */
    public synchronized static <T> T parseObject(Object source, Class<T> clazz) {
        if (clazz == null) return null;
        Gson gson = new Gson();
        // Converts by writing source to JSON and reading it back as clazz, so fields are matched
        // by name, e.g. a Map with matching keys becomes a bean.
        String str = gson.toJson(source);
        return gson.fromJson(str, clazz);
    }

    /**
     * 返回Json对象集合
     *
     * @param source     Json对象
     * @param clazz      对象类
     * @param <T>        泛型
     */
    public synchronized static <T> List<T> parseObjectArray(Object source, Class<T> clazz) {
        if (clazz == null) return null;
        Gson gson = new Gson();
        List<T> jsonToList = new ArrayList<>();
        // source must serialize to a JSON array, or getAsJsonArray throws; each element is then
        // read as clazz.
        JsonArray jsonArray = gson.toJsonTree(source, new TypeToken<T>() {
        }.getType()).getAsJsonArray();
        for (JsonElement element : jsonArray) {
            T target = gson.fromJson(element, clazz);
            jsonToList.add(target);
        }
        return jsonToList;
    }

    /**
     * 包装列表成json格式串
     *
     * @param list       需要包装的列表
     * @param <T>        泛型
     */
    public synchronized static <T> String toJson(List<T> list) {
        return toJsonString(list, null);
    }

    /**
     * 包装成json格式串
     *
     * @param param      需要包装的对象
     */
    public synchronized static String toJsonByGsonBuilder(Object param) {
        GsonBuilder builder = new GsonBuilder();
        // Lets NaN and infinite doubles be written, which a default Gson rejects with an
        // exception.
        builder.serializeSpecialFloatingPointValues();
        return builder.create().toJson(param);
    }

    /**
     * 返回Json对象
     *
     * @param jsonObject Json对象
     */
    public synchronized static HashMap<String, String> parseJson(JSONObject jsonObject) {
        return parseJsonToMap(null, jsonObject);
    }

    /**
     * 包装参数成json格式串
     *
     * @param param      需要包装的对象
     */
    public synchronized static String toJson(Object param) {
        return toJsonString(null, param);
    }

    /**
     * 返回Json对象
     *
     * @param clazz      对象类
     * @param <T>        泛型
     */
    public synchronized static <T> T parseJson(String jsonString, Class<T> clazz) {
        if (clazz == null) return null;
        Gson gson = new Gson();
        return gson.fromJson(jsonString, clazz);
    }

    /**
     * Json解析
     *
     * @param jsonStr json字符串
     */
    public synchronized static HashMap<String, String> parseJson(String jsonStr) {
        // Invalid text yields an empty map rather than an exception, and every value comes back as
        // a string.
        return parseJsonToMap(jsonStr, null);
    }

    /**
     * 包装Map成json格式串
     *
     * @param param      需要包装的map对象
     */
    public synchronized static String toJson(HashMap<String, Object> param) {
        Iterator<String> iterator = param.keySet().iterator();
        JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = param.get(key);
            try {
                // A null value is not written, because JSONObject.put with null removes the key. A
                // value JSONObject refuses, such as NaN, is printed and skipped, and the other
                // keys are kept.
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * 包装成json格式串
     *
     * @param list 需要包装的列表
     * @param param      需要包装的对象
     * @param <T>        泛型
     */
    private static <T> String toJsonString(List<T> list, Object param) {
        Gson gson = new Gson();
        // param wins when both are given. With both null the result is null, not the text "null".
        if (param == null) {
            if (list == null) return null;
            else return gson.toJson(list);
        } else {
            return gson.toJson(param);
        }
    }

}

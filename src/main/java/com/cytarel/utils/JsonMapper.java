/*
 * Turns a JSON object string into plain Java collections by walking it recursively. toValue sends
 * objects to toMap and arrays to toList, keeps other values as they are, and turns JSONObject.NULL
 * into Java null. Invalid JSON, or a top level that is not an object, throws JSONException from
 * the JSONObject constructor.
 */
package com.cytarel.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonMapper {

	/**
	 * 將 JSON 物件字串轉為 Map：巢狀物件轉為 Map，陣列轉為 ArrayList，數字與布林保留原型別，null 轉為 null。
	 */
	public static Map<String, Object> parseJsonToMap(String json) throws JSONException {
		return toMap(new JSONObject(json));
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toValue(array.get(i)));
		}
		return list;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}

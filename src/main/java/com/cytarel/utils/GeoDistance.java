/*
 * Sorts store rows by distance from the user. For each row, the haversine distance is computed
 * from its micro-degree coordinates and written back as DISTANCE text. The row is then filed under
 * that distance in a TreeMap, whose ascending key order puts the nearest first.
 */
package com.cytarel.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class GeoDistance {

	private static final double EARTH_RADIUS_METERS = 6371000;

	/**
	 * 依與使用者位置的距離（公尺）分組，由近到遠排列；距離相同的據點同一組。
	 * 座標皆為乘以 1e6 的值（據點取 LATITUDE / LONGITUDE 欄位）。每筆資料另放入顯示用的 DISTANCE 字串；
	 * 缺座標的資料排在最後，DISTANCE 為空字串。
	 */
	public static Map<Double, List<Map>> groupByDistance(List<Map> rows, double latitudeE6, double longitudeE6) {
		Map<Double, List<Map>> groups = new TreeMap<Double, List<Map>>();
		for (Map row : rows) {
			// Default key for rows without usable coordinates; as the largest double, it puts that
			// group last.
			Double distance = Double.MAX_VALUE;
			String text = "";
			try {
				// A missing column raises NullPointerException and bad text raises
				// NumberFormatException; the RuntimeException catch below handles both.
				double latitude = Double.parseDouble(row.get("LATITUDE").toString());
				double longitude = Double.parseDouble(row.get("LONGITUDE").toString());
				distance = distanceMeters(latitudeE6 / 1e6, longitudeE6 / 1e6, latitude / 1e6, longitude / 1e6);
				// 850.4 m gives "850公尺" and 1234 m gives "1.2公里"; Locale.US keeps the decimal
				// point a dot.
				text = distance < 1000 ? String.format(Locale.US, "%d公尺", Math.round(distance))
						: String.format(Locale.US, "%.1f公里", distance / 1000);
			} catch (RuntimeException e) {
				// 缺座標或格式錯誤
			}
			row.put("DISTANCE", text);
			// Keys are exact doubles, so only identical distances share a group.
			List<Map> group = groups.get(distance);
			if (group == null) {
				group = new ArrayList<Map>();
				groups.put(distance, group);
			}
			group.add(row);
		}
		return groups;
	}

	/**
	 * 兩點（度）之間的大圓距離（haversine），單位公尺
	 */
	private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// For example, one degree of latitude at the same longitude comes out to about 111195 m.
		return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}

/*
 * Builds store queries over the offline store tables. Each public finder supplies a WHERE fragment
 * with ? placeholders and its values. findStores adds the shared select list and joins, plus a
 * class filter when a class code is set. The class code is static, so setting it affects every
 * instance and every later query until it is changed.
 */
package com.cytarel.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LocationQuery extends BaseRepository {

	/**
	 * Shared by all instances; null or empty means the class filter is left out.
	 */
	private static String classCode;

	public LocationQuery(Context context) {
		super(context);
	}

	public static void setClassCode(String classCode) {
		LocationQuery.classCode = classCode;
	}

	/**
	 * 依地圖可視範圍取得據點（中心點與跨度皆為乘以 1e6 的值）
	 */
	public List<Map> findStoresInBounds(double latitude, double longitude, double latitudeSpan, double longitudeSpan) {
		// Converts the center from micro-degrees to degrees; for example, 25033000 becomes 25.033.
		double latitudeValue = latitude / 1000000;
		double longitudeValue = longitude / 1000000;
		// The box reaches half the span on each side: latitude 25033000 with span 20000 gives
		// 25.023 to 25.043.
		return findStores(" LOCATION.LATITUDE >= ? AND LOCATION.LATITUDE <= ? AND LOCATION.LONGITUDE >= ? AND LOCATION.LONGITUDE <= ? ",
				String.valueOf(latitudeValue - latitudeSpan / 1000000 / 2), String.valueOf(latitudeValue + latitudeSpan / 1000000 / 2),
				String.valueOf(longitudeValue - longitudeSpan / 1000000 / 2), String.valueOf(longitudeValue + longitudeSpan / 1000000 / 2));
	}

	public List<Map> findStoresByDistrict(String county, String district) {
		return findStores(" COUNTY.COUNTY = ? AND LOCATION.DISTRICT = ? ", county, district);
	}

	public List<Map> findClaimableStores(String county, String district) {
		return findStores(" STORE.CLAIM_SERVICE = 'Y' AND COUNTY.COUNTY = ? AND LOCATION.DISTRICT = ? ", county, district);
	}

	private List<Map> findStores(String condition, String... values) {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT COMPANY, ifnull(NAME,'') AS NAME, COMPANY || ifnull(NAME,'') AS CENTER_NAME, ");
		sql.append(" COUNTY || DISTRICT || ADDRESS || ifnull(PLACE,'') AS FULL_ADDRESS, COUNTY, DISTRICT, ifnull(PLACE,'') AS PLACE, CLASS_CODE, ");
		sql.append(" PHONE, ifnull(WEB,'') AS WEB, BEGINPERIOD, ENDPERIOD, DISCOUNT, ");
		// Coordinates are scaled back to micro-degrees, the same scale callers pass in and
		// GeoDistance reads.
		sql.append(" (LATITUDE * 1000000) AS LATITUDE, (LONGITUDE * 1000000) AS LONGITUDE, RESTRICTION ");
		sql.append(" FROM DTST_STORE STORE ");
		sql.append(" JOIN DTST_SUPER_STORE SUPER_STORE ON STORE.SUPER_NO = SUPER_STORE.SUPER_NO ");
		sql.append(" JOIN DTST_LOCATION LOCATION ON LOCATION.LOC_NUM = STORE.LOC_NUM ");
		sql.append(" JOIN DTST_COUNTY COUNTY ON COUNTY.COUNTY_CODE = LOCATION.COUNTY_CODE ");
		sql.append(" WHERE ").append(condition);

		// Copied into an ArrayList because Arrays.asList is fixed-size and the class code may
		// still be appended.
		List<String> args = new ArrayList<String>(Arrays.asList(values));
		if (classCode != null && !"".equals(classCode)) {
			// This placeholder comes after every other one, so its value must be the last one
			// added to args.
			sql.append(" AND STORE.CLASS_CODE = ? ");
			args.add(classCode);
		}

		return DatabaseManager.query(sql.toString(), args.toArray(new String[args.size()]));
	}

}

/*
 * Lists counties and districts for stores or service centers, and searches stores by name. The
 * table prefix chosen from CenterType decides which set of tables a query reads. setClassCode
 * stores one class code, shared by all instances, that later narrows searchClaimStores.
 */
package com.cytarel.database;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class StoreRepository extends BaseRepository {

	/**
	 * Static, so a code set once applies to every StoreRepository until it is set again; null or
	 * empty means no class filter.
	 */
	private static String classCode;
	
	public StoreRepository(Context context) {
		super(context);
	}
	
	public static void setClassCode(String classCode) {
		StoreRepository.classCode = classCode;
	}

	public List<Map> listCounties(CenterType centerType) {

		// 服務中心/將功中心
		String prefix;
		// Any value other than SERVICE_CENTER, STORE included, selects the DTST_ tables;
		// SERVICE_CENTER reads DTSC_AREA and DTSC_COUNTY.
		switch (centerType) {
		case SERVICE_CENTER:
			prefix = "DTSC_";
			break;
		default: // STORE
			prefix = "DTST_";
		}

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT DISTINCT COUNTY FROM ")
				.append(prefix).append("AREA AREA")
				.append(" JOIN ").append(prefix).append("COUNTY COUNTY ON AREA.COUNTY_CODE = COUNTY.COUNTY_CODE ")
				.append("ORDER BY COUNTY.COUNTY_CODE");

		return DatabaseManager.query(sql.toString(), null);
	}

	public List<Map> listDistricts(CenterType centerType, String county) {

		// 服務中心/將功中心
		String prefix;
		switch (centerType) {
		case SERVICE_CENTER:
			prefix = "DTSC_";
			break;
		default: // STORE
			prefix = "DTST_";
		}

		StringBuffer sql = new StringBuffer();
		// The SQL scales coordinates to micro-degrees, so a stored latitude of 25.033 comes back
		// scaled to 25033000.
		sql.append("SELECT DISTRICT, (LATITUDE * 1000000) AS LATITUDE, (LONGITUDE * 1000000) AS LONGITUDE")
				.append(" FROM ").append(prefix).append("AREA AREA ")
				.append(" JOIN ").append(prefix).append("COUNTY COUNTY ON AREA.COUNTY_CODE = COUNTY.COUNTY_CODE ")
				.append(" WHERE COUNTY.COUNTY = ? ");

		return DatabaseManager.query(sql.toString(), new String[] { county });
	}

	public List<Map> searchStores(String keyword) {

		StringBuffer sql = new StringBuffer();
		// CENTER_NAME is the company plus the branch name; ifnull stops a missing name from making
		// the whole concatenation null.
		sql.append(" SELECT COMPANY, ifnull(NAME,'') AS NAME, COMPANY || ifnull(NAME,'') AS CENTER_NAME, ");
		sql.append(" COUNTY || DISTRICT || ADDRESS || ifnull(PLACE,'') AS FULL_ADDRESS, ");
		sql.append(" PHONE, ifnull(WEB,'') AS WEB, BEGINPERIOD, ENDPERIOD, DISCOUNT, ");
		sql.append(" (LATITUDE * 1000000) AS LATITUDE, (LONGITUDE * 1000000) AS LONGITUDE, RESTRICTION ");
		sql.append(" FROM (  ");
		sql.append(" SELECT STORE_NO, STORE.SUPER_NO AS SUPER_NO, LOC_NUM FROM DTST_STORE STORE ");
		sql.append(" JOIN DTST_SUPER_STORE SUPER_STORE ON STORE.SUPER_NO = SUPER_STORE.SUPER_NO ");
		// The search runs on the same company-plus-name text, so a keyword can span both parts.
		sql.append(" WHERE COMPANY || ifnull(NAME,'') like ? ");
		sql.append(" ) A ");
		sql.append(" LEFT JOIN DTST_SUPER_STORE B ON B.SUPER_NO = A.SUPER_NO ");
		sql.append(" JOIN DTST_STORE C ON C.STORE_NO = A.STORE_NO ");
		sql.append(" JOIN DTST_LOCATION D ON D.LOC_NUM = A.LOC_NUM ");
		sql.append(" JOIN DTST_COUNTY E ON E.COUNTY_CODE = D.COUNTY_CODE ");

		// The keyword is wrapped in % so it matches anywhere; for "abc" the bound value is
		// "%abc%".
		return DatabaseManager.query(sql.toString(), new String[] { "%" + keyword + "%" });

	}
	
	public List<Map> searchClaimStores(String keyword) {

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT COMPANY, ifnull(NAME,'') AS NAME, COMPANY || ifnull(NAME,'') AS CENTER_NAME, ");
		sql.append(" COUNTY || DISTRICT || ADDRESS || ifnull(PLACE,'') AS FULL_ADDRESS, ");
		sql.append(" PHONE, ifnull(WEB,'') AS WEB, BEGINPERIOD, ENDPERIOD, DISCOUNT, ");
		sql.append(" (LATITUDE * 1000000) AS LATITUDE, (LONGITUDE * 1000000) AS LONGITUDE, RESTRICTION ");
		sql.append(" FROM (  ");
		sql.append(" SELECT STORE_NO, STORE.SUPER_NO AS SUPER_NO, LOC_NUM FROM DTST_STORE STORE ");
		sql.append(" JOIN DTST_SUPER_STORE SUPER_STORE ON STORE.SUPER_NO = SUPER_STORE.SUPER_NO ");
		// Same as searchStores, but limited to stores whose CLAIM_SERVICE is Y.
		sql.append(" WHERE CLAIM_SERVICE ='Y' AND ( COMPANY || ifnull(NAME,'') like ?)");
		
		sql.append(" ) A ");
		sql.append(" LEFT JOIN DTST_SUPER_STORE B ON B.SUPER_NO = A.SUPER_NO ");
		sql.append(" JOIN DTST_STORE C ON C.STORE_NO = A.STORE_NO ");
		sql.append(" JOIN DTST_LOCATION D ON D.LOC_NUM = A.LOC_NUM ");
		sql.append(" JOIN DTST_COUNTY E ON E.COUNTY_CODE = D.COUNTY_CODE ");
		
		String[] args;
		if (classCode != null && !"".equals(classCode)) {
		// This condition lands after the last JOIN's ON condition, so it narrows that inner join
		// to stores of the saved class. The class code is bound second, after the keyword.
		sql.append(" AND C.CLASS_CODE = ? ");
		args = new String[] { "%" + keyword + "%", classCode };
		} else {
		args = new String[] { "%" + keyword + "%" };
		}

		return DatabaseManager.query(sql.toString(), args);
		
	}

}

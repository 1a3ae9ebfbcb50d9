/*
 * Finds service centers either inside a box around a map point or by county and district, and adds
 * to each row a FULL_ADDRESS built from county, district and address. Coordinates pass through
 * this class in micro-degrees. Inputs are divided by 1,000,000 before they are matched against the
 * stored degrees, and the SQL multiplies outputs back.
 */
package com.cytarel.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceCenterRepository extends BaseRepository {
	
	public ServiceCenterRepository(Context context) {
		super(context);
	}

	/**
	 * Example: latitude 25033000 with latitudeSpan 20000 gives a center of 25.033 and bounds of
	 * 25.023 to 25.043, half the span on each side. The inner query picks the distinct locations
	 * inside the box, and the outer joins add county, address and center details.
	 */
	public synchronized List<Map> searchNearbyCenters(double latitude, double longitude, double latitudeSpan, double longitudeSpan) {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT COUNTY,  DISTRICT, ADDRESS, ifnull(PLACE, '') AS PLACE, CENTER_NAME, PHONE, (LATITUDE * 1000000) AS LATITUDE, (LONGITUDE * 1000000) AS LONGITUDE ")
				.append(" FROM ").append(" ( ")
				.append(" SELECT DISTINCT COUNTY_CODE, LOCATION.LOC_NUM AS LOC_NUM FROM DTSC_LOCATION LOCATION ")
				.append(" JOIN DTSC_SERVICE_CENTER CENTER ON LOCATION.LOC_NUM = CENTER.LOC_NUM ")
				.append(" WHERE LATITUDE >= ? AND LATITUDE <= ? ").append(" AND LONGITUDE >= ? AND LONGITUDE <= ? ")
				.append(" ) A ")
				.append(" JOIN DTSC_COUNTY B ON B.COUNTY_CODE = A.COUNTY_CODE ")
				.append(" JOIN DTSC_LOCATION C ON C.LOC_NUM = A.LOC_NUM ")
				.append(" JOIN DTSC_SERVICE_CENTER D ON D.LOC_NUM = A.LOC_NUM ");

		double latitudeValue = latitude / 1000000;
		double longitudeValue = longitude / 1000000;
		String latitudeFrom = String.valueOf(latitudeValue - latitudeSpan / 1000000 / 2);
		String latitudeTo = String.valueOf(latitudeValue + latitudeSpan / 1000000 / 2);
		String longitudeFrom = String.valueOf(longitudeValue - longitudeSpan / 1000000 / 2);
		String longitudeTo = String.valueOf(longitudeValue + longitudeSpan / 1000000 / 2);
		

		List<Map> results = DatabaseManager.query(sql.toString(), new String[] {latitudeFrom, latitudeTo,
						longitudeFrom, longitudeTo });
		
		Map recordAtSearchPoint = null;
		String searchLatitude = String.valueOf(latitudeValue);
		String searchLongitude = String.valueOf(longitudeValue);
		// Only the last record whose LATITUDE and LONGITUDE strings equal the text of the scaled
		// search point is remembered, and it is removed after the loop.
		for (Map record : results) {
			String recordLatitude = (String) record.get("LATITUDE");
			String recordLongitude = (String) record.get("LONGITUDE");
			if (searchLatitude.equals(recordLatitude)
					&& searchLongitude.equals(recordLongitude)) {
				recordAtSearchPoint = record;
			}
			String county = (String) record.get("COUNTY");
			String district = (String) record.get("DISTRICT");
			String address = (String) record.get("ADDRESS");
			// The three parts are joined with no separator between them.
			record.put("FULL_ADDRESS", new StringBuffer(county)	.append(district).append(address).toString());
			
		
		}

		if (recordAtSearchPoint != null) {
			results.remove(recordAtSearchPoint);
		}

		return results;
	}

	public List<Map> listCentersByCounty(String countyName, String districtName) {
		StringBuffer sql = new StringBuffer(
				" select COUNTY, DISTRICT,  ADDRESS, CENTER_NAME, PHONE, (LATITUDE * 1000000) AS LATITUDE, (LONGITUDE * 1000000) AS LONGITUDE from DTSC_SERVICE_CENTER CENTER ");
		sql.append(" join DTSC_LOCATION LOCATION on LOCATION.LOC_NUM = CENTER.LOC_NUM ");
		sql.append(" join DTSC_COUNTY COUNTY on LOCATION.COUNTY_CODE = COUNTY.COUNTY_CODE ");

		List<String> args = new ArrayList<String>();
		// A null county returns every center. The district filter applies only when a county is
		// given, so a district alone is ignored.
		if (countyName != null) {
			sql.append(" where CENTER.LOC_NUM in ( ");
			sql.append(" select LOC_NUM from DTSC_LOCATION A JOIN DTSC_COUNTY B ON A.COUNTY_CODE = B.COUNTY_CODE ");
			sql.append(" where 1 = 1 ");
			sql.append(" and B.COUNTY = ? ");
			args.add(countyName);

			if (districtName != null) {
				sql.append(" and DISTRICT = ? ");
				args.add(districtName);
			}
			
			sql.append(") ");
		}

		List<Map> results = DatabaseManager.query(sql.toString(),
				args.isEmpty() ? null : args.toArray(new String[args.size()]));
		
		for (Map record : results) {
			String county = (String) record.get("COUNTY");
			String district = (String) record.get("DISTRICT");
			String address = (String) record.get("ADDRESS");
			record.put("FULL_ADDRESS", new StringBuffer().append(county).append(district).append(address).toString());
		}
		
		return results;
	}	

}

/*
 * Returns every row of the intersection notice table, with its description, coordinates and voice
 * broadcast file, unfiltered and unordered.
 */
package com.cytarel.database;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class IntersectionRepository extends BaseRepository{

	public IntersectionRepository(Context context) {
		super(context);
	}
	
	/**
	 * 取得危險路口警示訊息
	 */
	public List<Map> listIntersectionNotices() {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT IS_DESCRIPTION, ")
		.append("LATITUDE, ").append("LONGITUDE,").append(" IS_DESCRIPTION,")
		.append("VOICE_BROADCAST_FILE ")
		.append("FROM DTST_INTERSECTION_NOTIFY ");

		// IS_DESCRIPTION is selected twice, but rows are maps keyed by column name, so each row
		// holds it once.
		return DatabaseManager.query(sql.toString(), null);
	}
	
	

}

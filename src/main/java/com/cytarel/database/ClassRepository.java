/*
 * Reads all class rows ordered by CLASS_CODE and puts an extra first row, with an empty
 * CLASS_CODE, for the "all" choice.
 */
package com.cytarel.database;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassRepository extends BaseRepository{
	
	public ClassRepository(Context context) {
		super(context);
	}

	public List<Map> listClasses(){
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT * FROM DTST_CLASS ORDER BY CLASS_CODE");
		
		List<Map> classes = DatabaseManager.query(sql.toString(), null);
		
		Map all = new HashMap();
		all.put("CLASS_CODE", "");
		all.put("NAME", "全部");
		// Inserting at index 0 puts the "all" row first, even when the query returns no rows.
		classes.add(0, all);
		
		return classes;
	}
}

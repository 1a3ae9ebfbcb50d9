/*
 * Looks up option lists and store location codes in the local database. Each method builds one
 * statement and hands it to DatabaseManager.query, with parameters bound as selection arguments
 * rather than pasted into the SQL.
 */
package com.cytarel.database;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class OptionRepository extends BaseRepository {

	public OptionRepository(Context context) {
		super(context);
	}

	/**
	 * 取得所有事故狀況選項
	 */
	public List<Map> listHurtConditionOptions() {
		StringBuffer sql = new StringBuffer();
		// Both injury condition fields come back together. FIELD_NO DESC places HURT_CONDITON_SELF
		// rows before HURT_CONDITON_OPPOSITE rows, and each group is then ordered by PRODUCT_CODE.
		sql.append("SELECT FIELD_NO,SEQ_NO,FIELD_NAME,PRODUCT_CODE FROM OPTION_LIST WHERE FIELD_NO = 'HURT_CONDITON_SELF' OR ")
		   .append(" FIELD_NO = 'HURT_CONDITON_OPPOSITE' ")
		   .append("ORDER BY FIELD_NO DESC, PRODUCT_CODE ");

		return DatabaseManager.query(sql.toString(), null);
	}

	/**
	 * 依據FIELD_NO取得所有選項
	 */
	public List<Map> listOptionsByField(String fieldNo) {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT FIELD_NAME, FIELD_CONTAIN ")
		   .append("FROM OPTION_LIST ")
		   .append("WHERE FIELD_NO=? ")
		   .append("ORDER BY FIELD_CONTAIN ");

		// String.valueOf turns a null argument into the text "null", which is bound as the field
		// number instead of failing.
		return DatabaseManager.query(sql.toString(), new String[] { String.valueOf(fieldNo) });
		}

	/**
	 * 依據地點名稱找出地點代碼
	 */
	public List<Map> findLocCodeByName(String name) {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT LOC_CODE ")
		   .append("FROM DTST_STORE ")
		   .append("WHERE NAME=?");

		return DatabaseManager.query(sql.toString(), new String[] { String.valueOf(name) });
	}

	/**
	 * 依據地點代碼找出地點名稱
	 */
	public List<Map> findNameByLocCode(String locCode) {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT NAME ")
		   .append("FROM DTST_STORE ")
		   .append("WHERE LOC_CODE=?");

		return DatabaseManager.query(sql.toString(), new String[] { String.valueOf(locCode) });
	}
}

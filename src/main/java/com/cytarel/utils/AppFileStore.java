/*
 * Keeps the app's data as JSON files on external storage. All path helpers resolve under the case
 * root. newRecordMap makes an unsaved case keyed by a time stamp, loadOrCreateProceeding saves it
 * as the proceeding file on first use, and getProceedingFileName reads its FILE back. readJsonFile
 * and writeJsonFile do all the file I/O: values always come back as strings or null, and each
 * method rethrows any failure as the one checked type it declares.
 */
package com.cytarel.utils;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's folders and JSON files on external storage. Accident cases live under
 * <external>/cathayins_b2c: the "proceeding" file holds the case in progress, and each case has a
 * folder named after its FILE entry. Owner, car and claim records have their own folders, with
 * the same paths as R.string.system_basic, system_car and apply_folder.
 */
public class AppFileStore {

	private static final String CASE_ROOT = "cathayins_b2c";
	private static final String PROCEEDING = "proceeding";
	private static final String[] DATA_FOLDERS = { "/cathayins_b2c_basic", "/cathayins_b2c_car", "/cathayins_b2c_apply" };

	/**
	 * Built fresh on every call, so each call sees the current external storage directory.
	 */
	private static File caseRoot() {
		return new File(Environment.getExternalStorageDirectory(), CASE_ROOT);
	}

	/**
	 * Creates cathayins_b2c and the owner, car and claim record folders.
	 */
	public static void createAppDirectories() {
		caseRoot().mkdirs();
		// The record folders sit directly on external storage, next to the case root, not inside
		// it.
		for (String folder : DATA_FOLDERS)
			new File(Environment.getExternalStorageDirectory() + folder).mkdirs();
	}

	/**
	 * Creates cathayins_b2c/<name>, the folder of one case.
	 */
	public static void createSubDirectory(String name) {
		// mkdirs also creates a missing case root; its boolean result is not checked.
		new File(caseRoot(), name).mkdirs();
	}

	public static boolean fileExists(String name) {
		// The name is resolved relative to the case root and may itself contain a subpath.
		return new File(caseRoot(), name).exists();
	}

	public static boolean hasFileIn(String dir, String fileName) {
		return new File(new File(caseRoot(), dir), fileName).exists();
	}

	public static boolean isProceeding() {
		return fileExists(PROCEEDING);
	}

	/**
	 * Deletes cathayins_b2c/<name>; a file that is already gone is not an error.
	 */
	public static void deleteFile(String name) throws IOException {
		File file = new File(caseRoot(), name);
		// exists is checked first so that a missing file returns quietly; only a present file that
		// delete refuses raises an error.
		if (file.exists() && !file.delete())
			throw new IOException("cannot delete " + file);
	}

	/**
	 * A new case that is not saved yet: FILE is a time stamp naming the case folder and file,
	 * ACC_DATE is now, and the other entries start empty (no step done).
	 */
	public static Map<String, String> newRecordMap() {
		Date now = new Date();
		Map<String, String> record = new HashMap<String, String>();
		// Precise to the second: two cases created within the same second get the same FILE and so
		// the same folder.
		record.put("FILE", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
		record.put("ACC_DATE", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(now));
		record.put("ADDR", "");
		record.put("IS_CUS", "");
		record.put("CINS_SN", "");
		record.put("REPORT", "");
		record.put("PIC", "");
		record.put("MEMO", "");
		return record;
	}

	/**
	 * Reads the proceeding file. When there is none, a new case is written there first and its
	 * folder created, so later calls get the same FILE.
	 */
	public static <V> Map<String, V> loadOrCreateProceeding() throws FileNotFoundException, JSONException {
		File file = new File(caseRoot(), PROCEEDING);
		// Only a missing file triggers creation; a file that exists but cannot be read still goes
		// to readJsonFile and fails there.
		if (!file.exists()) {
			Map<String, String> record = newRecordMap();
			createSubDirectory(record.get("FILE"));
			// Written before being read, so the returned map comes from disk in the same form
			// every later call gets.
			writeJsonFile(record, file);
		}
		return readJsonFile(file);
	}

	public static String getProceedingFileName() throws FileNotFoundException {
		// Throws FileNotFoundException when no case is in progress; unlike loadOrCreateProceeding,
		// it never creates one.
		Map<String, String> proceeding = readJsonFile(new File(caseRoot(), PROCEEDING));
		return proceeding.get("FILE");
	}

	/**
	 * Reads one JSON object into a map of strings (JSON null stays null). A file that is missing,
	 * unreadable or not a JSON object throws FileNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> readJsonFile(File file) throws FileNotFoundException {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				// The whole file is buffered before decoding, so a multi-byte UTF-8 character
				// split across two reads stays intact.
				for (int count; (count = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, count);
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns numbers and booleans into text, so a stored 3 reads back as "3".
				map.put(key, json.isNull(key) ? null : json.getString(key));
			}
		} catch (FileNotFoundException e) {
			// Rethrown unchanged, ahead of the IOException clause that would otherwise wrap it.
			throw e;
		} catch (IOException | JSONException e) {
			FileNotFoundException unreadable = new FileNotFoundException(file + ": " + e.getMessage());
			unreadable.initCause(e);
			throw unreadable;
		}
		// V is not checked; values are only String or null, so any V other than String or Object
		// fails where the caller uses it.
		return (Map<String, V>) map;
	}

	/**
	 * Writes the map over the file as one JSON object, creating its folder. A value JSON cannot
	 * hold, or a failed write, throws JSONException.
	 */
	public static void writeJsonFile(Map<String, ?> map, File file) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet())
			json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
		// Missing folders are created first, so the first write into a new case folder succeeds.
		file.getParentFile().mkdirs();
		try {
			// Opening the stream truncates the file, so old content is fully replaced even when
			// the new object is shorter.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(json.toString());
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			JSONException unwritten = new JSONException("cannot write " + file + ": " + e.getMessage());
			unwritten.initCause(e);
			throw unwritten;
		}
	}
}

/*
 * Checks under Robolectric that the bundled MOBILE_DB asset is copied into the app's database
 * folder on first use, that each repository answers from that copy, and that a newer file in the
 * files folder can replace it. The first test requires that no database file exists before its
 * first query, because listing classes is what installs it. LocationQuery and StoreRepository each
 * keep a static class code that filters their queries. These codes outlive a test, so every test
 * clears both afterwards.
 */
package com.cytarel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MOBILE_DB: installed from the asset, read by the repositories, replaced by a downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The class codes are static and would otherwise carry into the next test's queries; setting
	 * them to null here means no test starts with another's filter.
	 */
	@After
	public void clearClassFilters() {
		LocationQuery.setClassCode(null);
		StoreRepository.setClassCode(null);
	}

	/**
	 * Takes one key from each row in row order, giving null where a row lacks it, so whole result
	 * columns can be compared in order with list().
	 */
	private static List<Object> column(List<Map> rows, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Map row : rows) {
			values.add(row.get(key));
		}
		return values;
	}

	/**
	 * Builds an ArrayList so assertEquals compares element by element with the lists that column()
	 * returns.
	 */
	private static List<Object> list(Object... values) {
		List<Object> result = new ArrayList<Object>();
		for (Object value : values) {
			result.add(value);
		}
		return result;
	}

	@Test
	public void repositoriesAnswerFromTheShippedDatabase() {
		File installed = context.getDatabasePath("MOBILE_DB");
		// The database must not be installed yet; the next query is what creates this file.
		assertFalse(installed.exists());
		// Three names come back, the first being the catch-all class, and afterwards the installed
		// file exists.
		assertEquals(list("全部", "特約修車廠", "服務據點"), column(new ClassRepository(context).listClasses(), "NAME"));
		assertTrue(installed.exists());

		// Stores: visible map region around Taipei 101 (micro-degrees), by class, by district, claimable.
		LocationQuery stores = new LocationQuery(context);
		// With code "001" only the two garages inside the given bounds come back, in the order
		// asserted.
		LocationQuery.setClassCode("001");
		List<Map> garages = stores.findStoresInBounds(25033000, 121556000, 40000, 60000);
		assertEquals(list("安心汽車信義廠", "安心汽車大安廠"), column(garages, "CENTER_NAME"));
		Map garage = garages.get(0);
		assertEquals("台北市信義區松仁路100號", garage.get("FULL_ADDRESS"));
		assertEquals("台北市", garage.get("COUNTY"));
		assertEquals("信義區", garage.get("DISTRICT"));
		assertEquals("001", garage.get("CLASS_CODE"));
		assertEquals("工資九折", garage.get("DISCOUNT"));
		// Store coordinates are stored as strings in micro-degrees, so they are parsed and
		// compared with a tolerance of 1.
		assertEquals(25034000, Double.valueOf((String) garage.get("LATITUDE")), 1);
		assertEquals(121568000, Double.valueOf((String) garage.get("LONGITUDE")), 1);
		assertEquals("20201231", garages.get(1).get("ENDPERIOD"));
		// An empty class code returns four rows for the same bounds, more than the two garages, so
		// empty acts as no class filter; the call also takes boxed Integer arguments.
		LocationQuery.setClassCode("");
		assertEquals(4, stores.findStoresInBounds(Integer.valueOf(25033000), Integer.valueOf(121556000), Integer.valueOf(40000), Integer.valueOf(60000)).size());
		LocationQuery.setClassCode("002");
		assertEquals(list("範例產險大安服務處"), column(stores.findStoresByDistrict("台北市", "大安區"), "CENTER_NAME"));
		// The claimable search is narrower than the district search: the same district that lists
		// one office has no claimable store.
		assertTrue(stores.findClaimableStores("台北市", "大安區").isEmpty());
		assertEquals(list("台中市西屯區市政路100號2樓"), column(stores.findClaimableStores("台中市", "西屯區"), "FULL_ADDRESS"));

		StoreRepository storeRepository = new StoreRepository(context);
		// Counties and districts depend on the CenterType passed, so the same county lists
		// different districts for STORE and SERVICE_CENTER.
		assertEquals(list("台北市", "台中市"), column(storeRepository.listCounties(BaseRepository.CenterType.STORE), "COUNTY"));
		assertEquals(list("信義區", "大安區"), column(storeRepository.listDistricts(BaseRepository.CenterType.STORE, "台北市"), "DISTRICT"));
		assertEquals(list("信義區", "中山區"), column(storeRepository.listDistricts(BaseRepository.CenterType.SERVICE_CENTER, "台北市"), "DISTRICT"));
		assertEquals(list("範例產險信義服務中心", "範例產險大安服務處", "範例產險台中服務中心"), column(storeRepository.searchStores("範例"), "CENTER_NAME"));
		// StoreRepository keeps its own class code, separate from the one set on LocationQuery
		// above.
		StoreRepository.setClassCode("002");
		assertEquals(list("信義服務中心", "台中服務中心"), column(storeRepository.searchClaimStores("服務"), "NAME"));

		// Service centres near the user and by county/district.
		ServiceCenterRepository centers = new ServiceCenterRepository(context);
		List<Map> near = centers.searchNearbyCenters(25045000, 121550000, 40000, 60000);
		assertEquals(list("範例產險信義服務中心", "範例產險中山服務中心"), column(near, "CENTER_NAME"));
		assertEquals("台北市信義區松仁路7號", near.get(0).get("FULL_ADDRESS"));
		// A null district lists every centre in the county.
		assertEquals(list("範例產險台中服務中心"), column(centers.listCentersByCounty("台中市", null), "CENTER_NAME"));
		assertEquals(list("台北市中山區南京東路二段100號"), column(centers.listCentersByCounty("台北市", "中山區"), "FULL_ADDRESS"));

		// Intersection notices (degrees) and option lists.
		List<Map> notices = new IntersectionRepository(context).listIntersectionNotices();
		// Rows are kept as stored, so the same voice file can appear for more than one notice.
		assertEquals(list("danger_voice_01", "danger_voice_02", "danger_voice_01"), column(notices, "VOICE_BROADCAST_FILE"));
		assertTrue(((String) notices.get(0).get("IS_DESCRIPTION")).contains("松智路"));
		// Intersection notices hold plain degrees, unlike the micro-degree store rows.
		assertEquals(25.033, Double.parseDouble((String) notices.get(0).get("LATITUDE")), 1e-9);

		OptionRepository options = new OptionRepository(context);
		List<Map> hurt = options.listHurtConditionOptions();
		assertEquals(list("LOSE", "LOSE", "PERSON", "PERSON", "LOSE", "PERSON", "PERSON"), column(hurt, "PRODUCT_CODE"));
		assertEquals("HURT_CONDITON_SELF", hurt.get(0).get("FIELD_NO"));
		assertEquals("HURT_CONDITON_OPPOSITE", hurt.get(6).get("FIELD_NO"));
		assertEquals(list("本人", "配偶", "子女", "其他"), column(options.listOptionsByField("RELATIVE_TO_INSURED"), "FIELD_NAME"));
		assertEquals(list("1", "2", "3"), column(options.listOptionsByField("ACCIDENT_PROCESS"), "FIELD_CONTAIN"));
		assertEquals(1, options.listOptionsByField("INTERSECTION_NOTIFIY_INTRODUCTION").size());
		// These two lookups are inverses over the same option data: name to LOC_CODE and LOC_CODE
		// back to name.
		assertEquals("A03", options.findLocCodeByName("台中服務中心").get(0).get("LOC_CODE"));
		assertEquals("信義服務中心", options.findNameByLocCode("A01").get(0).get("NAME"));
	}

	@Test
	public void downloadedDatabaseReplacesTheInstalledOne() throws Exception {
		ClassRepository classes = new ClassRepository(context);
		// This first query installs the shipped database, so the replacement below has an
		// installed copy to overwrite.
		assertEquals(3, classes.listClasses().size());

		// A newer file, downloaded where FunctionList writes it.
		File download = new File(context.getFilesDir(), "MOBILE_DB.sqlite");
		// The newer file starts as a copy of the asset, so its schema matches, and then gains one
		// extra class row that shows the swap happened.
		InputStream in = context.getAssets().open("MOBILE_DB.sqlite");
		Files.copy(in, download.toPath());
		in.close();
		SQLiteDatabase newer = SQLiteDatabase.openDatabase(download.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		newer.execSQL("INSERT INTO DTST_CLASS VALUES ('003', '道路救援')");
		// The connection is closed before replaceDatabase so the file is fully written and not
		// held open.
		newer.close();

		DatabaseManager.replaceDatabase(context);
		// A new repository built after the swap sees four classes, the added one last.
		assertEquals(list("全部", "特約修車廠", "服務據點", "道路救援"), column(new ClassRepository(context).listClasses(), "NAME"));
	}
}

package com.cytarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cytarel.login.LoginActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the jobs rest on: the app's file store, the ID format, distance order and the login routing of services. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Test
	public void fileStoreFoldersJsonAndErrors() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		AppFileStore.createAppDirectories();
		for (String folder : new String[] {"cathayins_b2c", "cathayins_b2c_basic", "cathayins_b2c_car", "cathayins_b2c_apply"})
			assertTrue(folder, new File(ext, folder).isDirectory());

		Map<String, String> record = new HashMap<String, String>();
		record.put("NAME", "王大明");
		record.put("MEMO", null);
		File file = new File(ext, "cathayins_b2c_basic/A123456789/A123456789");
		AppFileStore.writeJsonFile(record, file);
		assertEquals(record, AppFileStore.readJsonFile(file));

		String first = AppFileStore.<String>loadOrCreateProceeding().get("FILE");
		assertTrue(AppFileStore.isProceeding());
		assertTrue(AppFileStore.fileExists(first));
		assertEquals(first, AppFileStore.<String>loadOrCreateProceeding().get("FILE"));
		AppFileStore.deleteFile("proceeding");
		assertFalse(AppFileStore.isProceeding());

		File broken = new File(ext, "cathayins_b2c/broken");
		try (FileWriter w = new FileWriter(broken)) {
			w.write("not json");
		}
		for (File bad : new File[] {broken, new File(ext, "cathayins_b2c/missing")}) {
			try {
				AppFileStore.readJsonFile(bad);
				fail(bad.getName());
			} catch (FileNotFoundException expected) {
			}
		}
	}

	@Test
	public void nationalIdFormat() {
		for (String id : new String[] {"A123456789", "a223456789", "AC12345678", "F823456786"})
			assertTrue(id, InputValidator.isNationalIdFormat(id));
		for (String id : new String[] {"A323456789", "1123456789", "A12345678", "A1234567890", "", null})
			assertFalse(id, InputValidator.isNationalIdFormat(id));
	}

	@Test
	public void distanceGroupsNearestFirst() {
		List<Map> rows = new ArrayList<Map>();
		for (String[] p : new String[][] {{"台中", "24163000", "120644000"}, {"大安", "25033000", "121543000"}, {"無座標", null, null}, {"信義", "25034000", "121568000"}}) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("NAME", p[0]);
			row.put("LATITUDE", p[1]);
			row.put("LONGITUDE", p[2]);
			rows.add(row);
		}
		List<Object> order = new ArrayList<Object>();
		for (List<Map> group : GeoDistance.groupByDistance(rows, 25036000, 121566000).values())
			for (Map row : group)
				order.add(row.get("NAME"));
		assertEquals("[信義, 大安, 台中, 無座標]", order.toString());
		assertEquals("", rows.get(2).get("DISTANCE"));
	}

	@Test
	public void servicesNeedingLoginOpenLoginWithTheirType() {
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		int[] types = {1, 2, 3, 3};
		for (ServiceRedirectDialog.ServiceCode code : ServiceRedirectDialog.ServiceCode.values()) {
			ServiceRedirectDialog.showServiceRedirectDialog(menu, code);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(menu).getNextStartedActivity());
			ServiceRedirectDialog.showServiceRedirectDialog(menu, code);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent login = shadowOf(menu).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			assertEquals(code.name(), types[code.ordinal()], login.getIntExtra("type", 0));
		}
	}
}

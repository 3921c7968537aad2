/*
 * Checks the settings database inside Robolectric's application context: the default plant created
 * on first open, the rebuild when the stored schema version differs, the five sort orders and a
 * LIKE filter of querySettings, and find, update and delete by id. Each test resets the global
 * sort order, opens the shared instance with defaults, and closes it afterwards.
 */
package app.settings;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SettingsDatabase db;

	@Before
	public void open() {
		// querySettings reads the sort order from the app-wide state singleton, so the order is
		// reset before each test.
		AppState.getInstance().sortOrder = 0;
		db = SettingsDatabase.getInstance(context);
		db.openWithDefaults();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Inserts a plant with the given row number and then overwrites DateCreation with raw SQL, so
	 * the date sorts work on known values. Returns the new row id.
	 */
	private long insert(String name, int nRow, String date) throws Exception {
		PlantSettings p = PlantSettings.create(0, name, "localhost", "1", "Main", "u", "p", null, 500, 2, nRow, 0, 0, 0);
		long id = db.insertIntoTable(null, "tblSettings", p.toContentValues());
		db.executeSql("UPDATE tblSettings SET DateCreation = '" + date + "' WHERE _id = " + id);
		return id;
	}

	/**
	 * Collects plant names in cursor order for a WHERE clause and its arguments. Passing null,
	 * null selects every row.
	 */
	private List<String> names(String selection, String[] args) {
		SettingsCursorFactory.PlantSettingsCursor cursor = db.querySettings(selection, args);
		List<String> names = new ArrayList<>();
		while (cursor.moveToNext()) {
			names.add(cursor.getPlantName());
		}
		cursor.close();
		return names;
	}

	@Test
	public void firstOpenCreatesTheDefaultPlant() {
		ArrayList plants = db.getAllPlants();
		assertEquals(1, plants.size());
		PlantSettings plant = (PlantSettings) plants.get(0);
		assertEquals("Demo plant", plant.plantName);
		assertEquals("localhost", plant.serverAddr);
		assertEquals("46100", plant.serverPort);
		assertEquals("Main", plant.startScreen);
		assertEquals(10000, plant.timeout);
		assertEquals(1, plant.nRow);
		assertTrue(plant.dateCreation != null);
	}

	@Test
	public void anotherVersionIsRebuiltWithTheDefaultPlant() throws Exception {
		insert("Extra", 2, "2020-01-01 00:00:00");
		// Setting user_version to 5 makes the next open see a different schema version. The table
		// is expected to be rebuilt holding only the default plant, so the Extra row is gone.
		db.executeSql("PRAGMA user_version = 5");
		db.close();
		db = SettingsDatabase.getInstance(context);
		db.open();
		ArrayList plants = db.getAllPlants();
		assertEquals(1, plants.size());
		assertEquals("Demo plant", ((PlantSettings) plants.get(0)).plantName);
	}

	@Test
	public void querySettingsOrdersByTheChosenSort() throws Exception {
		// Gives the default plant the oldest creation date of the three.
		db.executeSql("UPDATE tblSettings SET DateCreation = '2019-06-01 00:00:00'");
		insert("beta", 3, "2021-01-01 00:00:00");
		insert("Alpha", 2, "2020-01-01 00:00:00");
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("Demo plant", "Alpha", "beta"),
				Arrays.asList("Demo plant", "Alpha", "beta"),
				Arrays.asList("beta", "Alpha", "Demo plant"),
				Arrays.asList("Alpha", "beta", "Demo plant"),
				Arrays.asList("Demo plant", "beta", "Alpha"));
		// Alpha moves to row 4, after beta's 3, so sort 0 now gives Demo plant, beta, Alpha. The
		// expected lists sort by row number, then creation date ascending and descending, then
		// name ascending and descending ignoring case, because "beta" sorts before "Demo plant".
		db.executeSql("UPDATE tblSettings SET NRow = 4 WHERE PlantName = 'Alpha'");
		expected.set(0, Arrays.asList("Demo plant", "beta", "Alpha"));
		for (int tab = 0; tab < 5; tab++) {
			AppState.getInstance().sortOrder = tab;
			assertEquals("sort " + tab, expected.get(tab), names(null, null));
		}
		// Only Alpha contains "lph", so the bound LIKE argument keeps that one row.
		assertEquals(Arrays.asList("Alpha"), names("PlantName LIKE ?", new String[] {"%lph%"}));
	}

	@Test
	public void storedPlantsAreFoundUpdatedAndDeleted() throws Exception {
		long id = insert("Boiler", 2, "2020-01-01 00:00:00");
		PlantSettings plant = db.findById(String.valueOf(id));
		assertEquals("Boiler", plant.plantName);
		// In insert, the 2 that follows the timeout is the value read back here as gmtDiff.
		assertEquals(2, plant.gmtDiff);
		plant.serverPort = "9000";
		assertEquals(1, db.updatePlant(plant));
		assertEquals("9000", db.findById(String.valueOf(id)).serverPort);
		// Delete returns the count of affected rows: 1 the first time, then 0 once the row is
		// gone. Only the default plant remains.
		assertEquals(1, db.deleteById(id));
		assertEquals(0, db.deleteById(id));
		assertEquals(1, db.getAllPlants().size());
	}
}

/*
 * Opens, creates and queries the SQLite database ValtenexDB, whose tblSettings table stores plant
 * connection settings as PlantSettings rows. A caller gets a wrapper from getInstance and must
 * call open, openWithDefaults or openOrCreate before anything else, because the database field is
 * null until then, and should close it when done. openOrCreate builds the schema from raw SQL
 * resources, rebuilds it when the stored version is not 6, and inserts a default row taken from
 * app resources when needed. Reads go either through PlantSettingsCursor for typed access or
 * through an iterator that turns each row into a PlantSettings.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import app.ui.AppState;
import app.ui.RawIds;
import app.ui.StringIds;
import app.ui.ValueIds;

public final class SettingsDatabase {

    private static final String TAG = "s.a";
    private Context context;
    private SQLiteDatabase database;

    /**
     * Also stores the context in AppState so that a later getInstance(null) can reuse it.
     */
    private SettingsDatabase(Context context) {
        this.context = context;
        AppState.getInstance().context = context;
    }

    /**
     * Drains the iterator into a new list; with queryPlants this reads every row and closes the
     * cursor.
     */
    public static ArrayList toList(Iterator iterator) {
        ArrayList list = new ArrayList();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    /**
     * Builds a new, unopened wrapper on each call. With a null context it falls back to the one a
     * previous construction stored in AppState; otherwise it keeps the application context rather
     * than the caller's.
     */
    public static synchronized SettingsDatabase getInstance(Context context) {
        if (context == null) {
            context = AppState.getInstance().context;
            return new SettingsDatabase(context);
        }
        return new SettingsDatabase(context.getApplicationContext());
    }

    public ArrayList getAllPlants() {
        return toList(queryPlants(null, null));
    }

    /**
     * Builds a row from resource defaults; toContentValues drops both the resource id and the null
     * creation date, so _id comes from the table and DateCreation is not set here.
     */
    public void insertDefaults() {
        final Resources resources = context.getResources();

        int id = resources.getInteger(ValueIds.defaultId);
        String plantName = resources.getString(StringIds.defaultPlantName);
        String serverAddr = resources.getString(StringIds.defaultServerAddr);
        String defaultPort = resources.getString(StringIds.defaultServerPort);
        String startScreen = resources.getString(StringIds.defaultStartScreen);
        String user = resources.getString(StringIds.defaultUserName);
        String password = resources.getString(StringIds.defaultPassword);
        int defaultTimeout = resources.getInteger(ValueIds.defaultTimeout);
        int gmtDiff = resources.getInteger(ValueIds.defaultGmtDiff);
        // read but not stored in the settings row
        resources.getInteger(ValueIds.defaultDevice);
        resources.getInteger(ValueIds.defaultGpsDistance);
        int nRow = resources.getInteger(ValueIds.defaultNRow);
        int dataSecurity = resources.getInteger(ValueIds.defaultDataSecurity);
        int deviceType = resources.getInteger(ValueIds.defaultDeviceType);
        int favorite = resources.getInteger(ValueIds.defaultFavorite);

        ContentValues values = PlantSettings.create(id, plantName, serverAddr, defaultPort, startScreen, user, password, null, defaultTimeout, gmtDiff, nRow, dataSecurity, deviceType, favorite).toContentValues();

        database.insert("tblSettings", "", values);
    }

    public void restoreDefaults() {
        insertDefaults();
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns null when the database is closed. The result is a PlantSettingsCursor because
     * openOrCreate installs SettingsCursorFactory, and the caller must close it.
     */
    public SettingsCursorFactory.PlantSettingsCursor querySettings(String selection, String[] selectionArgs) {
        SettingsCursorFactory.PlantSettingsCursor cursor = null;
        String desiredOrdering = "";
        if (database.isOpen()) {
            // sort order chosen in the application state
            switch (AppState.getInstance().sortOrder) {
                case 0:
                    desiredOrdering = "NRow ASC ";
                    break;
                case 1:
                    desiredOrdering = "DateCreation ASC ";
                    break;
                case 2:
                    desiredOrdering = "DateCreation DESC ";
                    break;
                case 3:
                    desiredOrdering = "PlantName COLLATE NOCASE ASC ";
                    break;
                case 4:
                    desiredOrdering = "PlantName COLLATE NOCASE DESC ";
                    break;
                // Any other sortOrder value leaves the ordering empty, so rows come back in
                // SQLite's own order.
                default:
                    break;
            }

            cursor = (SettingsCursorFactory.PlantSettingsCursor) database.query("tblSettings", null, selection, selectionArgs, null, null, desiredOrdering);
        }

        return cursor;
    }

    /**
     * Returns the number of rows deleted, 0 for an unknown id, or -1 when the database is closed.
     */
    public int deleteById(long id) {
        int result = -1;

        if (database.isOpen()) {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            result = database.delete("tblSettings", selection, selectionArgs);
        }

        return result;
    }

    public void executeSql(String sql) {
        if (database.isOpen()) {
            database.execSQL(sql);
        }
    }

    /**
     * Expects a row with this id to exist, since getPlant reads the cursor's current row after
     * moveToFirst; returns null when the database is closed.
     */
    public PlantSettings findById(String id) {
        if (database.isOpen()) {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{id};
            SettingsCursorFactory.PlantSettingsCursor cursor = (SettingsCursorFactory.PlantSettingsCursor) database.query("tblSettings", null, selection, selectionArgs, null, null, null);
            cursor.moveToFirst();
            PlantSettings plant = cursor.getPlant();
            cursor.close();
            return plant;
        } else {
            return null;
        }
    }

    /**
     * Runs the raw insert setup script before inserting values into the given table; returns the
     * new row id, or -1 when the database is closed or SQLiteDatabase.insert fails.
     */
    public long insertIntoTable(String script,String table, ContentValues values) throws IOException {
        long result = -1;

        if (database.isOpen()) {
            script = RawResourceReader.readRawResource(context, RawIds.insertSetupScript);
            database.execSQL(script);
            result = database.insert(table, null, values);
        }

        return result;
    }

    public void openWithDefaults() {
        openOrCreate(Boolean.TRUE);
    }

    /**
     * Returns at once if the database is already open. Order matters: the file is created first,
     * then opened with SettingsCursorFactory, and only then do the row count and the version
     * decide whether defaults go in.
     */
    public void openOrCreate(Boolean insertDef) {
        if (database != null && database.isOpen()) {
            return;
        }
        Boolean rewriteDb = Boolean.FALSE;
        // A missing file is created from the create script at version 6 and flagged so that
        // defaults are inserted below.
        if (!context.getDatabasePath("ValtenexDB").exists()) {
            String script;
            try {
                script = RawResourceReader.readRawResource(context, RawIds.createScript);
                DatabaseUtils.createDbFromSqlStatements(context, "ValtenexDB", 6, script);
                rewriteDb = Boolean.TRUE;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error creating DB", e);
                // On this path the database field stays null, so the wrapper cannot be used.
                return;
            }
        }

        database = context.openOrCreateDatabase("ValtenexDB", SQLiteDatabase.OPEN_READWRITE, new SettingsCursorFactory());

        // open passes false, so on that path an empty table stays empty.
        if (getAllPlants().size() == 0 && insertDef) {
            rewriteDb = Boolean.TRUE;
        }

        // Any version other than 6 runs the drop and create scripts, inserts defaults and stamps
        // version 6; the else branch keeps defaults from being inserted twice.
        if (database.getVersion() != 6) {
            String script;
            try {
                script = RawResourceReader.readRawResource(context, RawIds.dropScript);
                database.execSQL(script);
                script = RawResourceReader.readRawResource(context, RawIds.createScript);
                database.execSQL(script);
                restoreDefaults();
                database.setVersion(6);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error updating DB", e);
                return;
            }
        } else if (rewriteDb) {
            restoreDefaults();
        }
    }

    public void open() {
        openOrCreate(Boolean.FALSE);
    }

    /**
     * Each hasNext call advances the cursor, so call it exactly once before each next. The cursor
     * closes when the rows run out but stays open if iteration stops early, and remove does
     * nothing. A closed database gives an empty iterator.
     */
    public Iterator queryPlants(String selection, String[] selectionArgs) {
        Iterator iterator;
        if (database.isOpen()) {
            final Cursor cursor = database.query("tblSettings", null, selection, selectionArgs, null, null, null);
            iterator = new Iterator() {

                public boolean hasNext() {
                    boolean result = cursor.moveToNext();
                    if (!result) {
                        cursor.close();
                    }
                    return result;
                }

                public PlantSettings next() {
                    return PlantSettings.fromCursor(cursor);
                }

                public void remove() {
                }
            };
        } else {
            iterator = new Iterator() {

                public boolean hasNext() {
                    return false;
                }

                public PlantSettings next() {
                    return null;
                }

                public void remove() {
                }
            };
        }
        return iterator;
    }

    /**
     * Writes every column that toContentValues covers to the row whose _id equals plant.id;
     * returns the number of rows changed, or -1 when the database is closed.
     */
    public int updatePlant(PlantSettings plant) {
        int result = -1;
        if (database.isOpen()) {
            ContentValues values = plant.toContentValues();
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(plant.id)};
            result = database.update("tblSettings", values, selection, selectionArgs);
        }
        return result;
    }
}

/*
 * Supplies the cursor type that SettingsDatabase installs when it opens its database, so every
 * query on that database returns a PlantSettingsCursor. That cursor adds readers that pull named
 * tblSettings columns from the current row. SettingsDatabase casts query results to it before
 * calling getPlant.
 */
package app.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

public class SettingsCursorFactory implements SQLiteDatabase.CursorFactory {

    /**
     * Called by SQLiteDatabase for each query; returning the subclass is what makes the casts in
     * SettingsDatabase hold.
     */
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        return new PlantSettingsCursor(db, masterQuery, editTable, query);
    }

    public static class PlantSettingsCursor extends SQLiteCursor {

        /**
         * The cursor never fills these fields itself; getPlant only passes them to create and then
         * overwrites each one from the row.
         */
        public long id;
        public String plantName;
        public String serverAddr;
        public String serverPort;
        public String startScreen;
        public String userName;
        public String password;
        public Timestamp dateCreation;
        public int timeout;
        public int gmtDiff;
        public int nRow;
        public int dataSecurity;
        public int deviceType;
        public int favorite;

        public PlantSettingsCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        /**
         * Uses the raw zone offset, so daylight saving is ignored, and integer division truncates:
         * a +5:30 zone (19,800,000 ms) gives 5.
         */
        public static int getGmtOffsetHours() {
            return Calendar.getInstance(Locale.getDefault()).getTimeZone().getRawOffset() / 1000 / 3600;
        }

        /**
         * Returns a new record for the current row, so the cursor must already be positioned on a
         * row.
         */
        public PlantSettings getPlant() {
            PlantSettings plantSettings = PlantSettings.create(id, plantName, serverAddr, serverPort, startScreen, userName, password, dateCreation, timeout, gmtDiff, nRow, dataSecurity, deviceType, favorite);
            plantSettings.id = getLong(getColumnIndex("_id"));
            plantSettings.plantName = getString(getColumnIndex("PlantName"));
            plantSettings.serverAddr = getString(getColumnIndex("ServerAddr"));
            plantSettings.serverPort = getString(getColumnIndex("ServerPort"));
            plantSettings.startScreen = getString(getColumnIndex("StartScreen"));
            plantSettings.userName = getString(getColumnIndex("UserName"));
            plantSettings.password = getString(getColumnIndex("Password"));
            plantSettings.dateCreation = Timestamp.valueOf(getString(getColumnIndex("DateCreation")));
            plantSettings.timeout = getInt(getColumnIndex("Timeout"));
            plantSettings.gmtDiff = getInt(getColumnIndex("GMTdiff"));
            plantSettings.nRow = getInt(getColumnIndex("NRow"));
            plantSettings.dataSecurity = getInt(getColumnIndex("DataSecurity"));
            plantSettings.deviceType = getInt(getColumnIndex("DeviceType"));
            plantSettings.favorite = getInt(getColumnIndex("Favorite"));

            return plantSettings;
        }

        /**
         * Shifts the stored creation time by the local GMT offset; setHours rolls past midnight,
         * so 23:00 with an offset of 2 becomes 01:00 of the next day.
         */
        public Timestamp getDateCreationAdjusted() {
            int gmtOffsetHours = getGmtOffsetHours();
            Timestamp dateCreation = Timestamp.valueOf(getString(getColumnIndex("DateCreation")));
            dateCreation.setHours(dateCreation.getHours() + gmtOffsetHours);

            return dateCreation;
        }

        public long getId() {
            return getLong(getColumnIndex("_id"));
        }

        public int getNRow() {
            return getInt(getColumnIndex("NRow"));
        }

        /**
         * Returns the same _id as getId, but in SQLite's text form.
         */
        public String getIdString() {
            return getString(getColumnIndex("_id"));
        }

        public String getPlantName() {
            return getString(getColumnIndex("PlantName"));
        }
    }
}

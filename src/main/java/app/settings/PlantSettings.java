/*
 * Holds one row of the tblSettings table as a mutable record with public fields. fromCursor builds
 * the record from the row a cursor currently points at. toContentValues turns it back into column
 * values for an insert or update. The _id and DateCreation columns are read but never written
 * back, so the id serves only as the key in separate where clauses. The closed and loaded flags
 * have no column and start false.
 */
package app.settings;

import android.content.ContentValues;
import android.database.Cursor;

import java.sql.Timestamp;

public final class PlantSettings {

    /**
     * Primary key read from the _id column; toContentValues leaves it out, so an insert gets its
     * id from the database.
     */
    public long id;
    public String plantName;
    public String serverAddr;
    public String serverPort;
    public String startScreen;
    public String userName;
    public String password;
    /**
     * Parsed from the DateCreation text column; it can be null, as in the default row
     * SettingsDatabase builds, because it is never written back.
     */
    public Timestamp dateCreation;
    public int timeout;
    public int gmtDiff;
    public int nRow;
    public int dataSecurity;
    public int deviceType;
    public int favorite;
    /**
     * Runtime-only flags with no database column; the constructor sets both to false.
     */
    public boolean closed;
    public boolean loaded;

    /**
     * Private, so instances come only from create or fromCursor.
     */
    private PlantSettings(long id,
                         String plantName,
                         String serverAddr,
                         String serverPort,
                         String startScreen,
                         String userName,
                         String password,
                         Timestamp dateCreation,
                         int timeout,
                         int gmtDiff,
                         int nRow,
                         int dataSecurity,
                         int deviceType,
                         int favorite) {
        this.id = id;
        this.plantName = plantName;
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;
        this.startScreen = startScreen;
        this.userName = userName;
        this.password = password;
        this.dateCreation = dateCreation;
        this.timeout = timeout;
        this.gmtDiff = gmtDiff;
        this.nRow = nRow;
        this.dataSecurity = dataSecurity;
        this.deviceType = deviceType;
        this.favorite = favorite;
        closed = false;
        loaded = false;
    }

    public static PlantSettings create(long id, String plantName, String serverAddr, String serverPort, String startScreen, String userName, String password, Timestamp dateCreation, int timeout, int gmtDiff, int nRow, int dataSecurity, int deviceType, int favorite) {
        return new PlantSettings(id, plantName, serverAddr, serverPort, startScreen, userName, password, dateCreation, timeout, gmtDiff, nRow, dataSecurity, deviceType, favorite);
    }

    /**
     * Reads the row the cursor is positioned on, looking up each column by name; a missing column
     * gives index -1 and the get call on it fails. Timestamp.valueOf needs text like yyyy-mm-dd
     * hh:mm:ss with optional fractional seconds, and throws IllegalArgumentException on null or
     * any other format.
     */
    public static PlantSettings fromCursor(Cursor cursor) {
        return create(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("PlantName")),
                cursor.getString(cursor.getColumnIndex("ServerAddr")),
                cursor.getString(cursor.getColumnIndex("ServerPort")),
                cursor.getString(cursor.getColumnIndex("StartScreen")),
                cursor.getString(cursor.getColumnIndex("UserName")),
                cursor.getString(cursor.getColumnIndex("Password")),
                Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("DateCreation"))),
                cursor.getInt(cursor.getColumnIndex("Timeout")),
                cursor.getInt(cursor.getColumnIndex("GMTdiff")),
                cursor.getInt(cursor.getColumnIndex("NRow")),
                cursor.getInt(cursor.getColumnIndex("DataSecurity")),
                cursor.getInt(cursor.getColumnIndex("DeviceType")),
                cursor.getInt(cursor.getColumnIndex("Favorite")));
    }

    /**
     * Keys match the column names fromCursor reads, so a record that is read and written back
     * keeps every stored column except _id and DateCreation.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("PlantName", plantName);
        values.put("ServerAddr", serverAddr);
        values.put("ServerPort", serverPort);
        values.put("StartScreen", startScreen);
        values.put("UserName", userName);
        values.put("Password", password);
        values.put("Timeout", timeout);
        values.put("GMTdiff", gmtDiff);
        values.put("NRow", nRow);
        values.put("DataSecurity", dataSecurity);
        values.put("DeviceType", deviceType);
        values.put("Favorite", favorite);
        return values;
    }
}

/*
 * Opens the SQLite database user_info_db at version 1, creates its users_table on first use, and
 * hands out one shared helper.
 */
package cn.mitevex.cachelib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserInfoDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "user_info_db";
    private static Context context;



    private static final String CREATE_USERS_TABLE = "CREATE TABLE users_table (nick TEXT, head_url TEXT, time TEXT, userId TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT );";


    private UserInfoDbHelper() {
        super(context, DB_NAME, null, DB_VERSION);
    }

    private UserInfoDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USERS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static UserInfoDbHelper getInstance(Context appCntext) {
        context = appCntext.getApplicationContext();
        // The holder class, and with it the helper, is built on the first call, after context has
        // been set, so the helper uses the application context from that first call; later calls
        // only overwrite the static field.
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final UserInfoDbHelper INSTANCE = new UserInfoDbHelper();
    }

}

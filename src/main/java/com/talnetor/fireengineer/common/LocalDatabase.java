/*
 * Opens the app's local SQLite database at schema version 1 through a single SQLiteOpenHelper
 * instance. onCreate builds ten tables: questions, with year, section and frequency-level lookups;
 * wrong, favorites, random and records rows keyed by 40-character text ids that point at
 * questions; the user profile; and a database version row.
 */
package com.talnetor.fireengineer.common;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LOCAL_DATABASE";

    /**
     * Built on first use from MyApplication.sContext, so it must not be called before the
     * application's onCreate has set that context.
     */
    public static LocalDatabase getInstance() {
        if(self == null) {
            synchronized (LocalDatabase.class) {
                if(self == null) {
                    self = new LocalDatabase(MyApplication.sContext);
                }
            }
        }

        return self;
    }

    private LocalDatabase(Context context) {
        this(context, DATABASE_NAME, null, 1, null);
    }

    /**
     * A null factory selects the default cursor and a null handler the default error handler.
     */
    private LocalDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is first created, and IF NOT EXISTS
     * makes each statement harmless if a table already exists. SQLite does not enforce the
     * declared VARCHAR lengths, so longer text is stored as is.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_question (" +
                "id INTEGER NOT NULL, " +
                "year_id INTEGER, " +
                "section_id INTEGER, " +
                "high_frequency_type INTEGER, " +
                "choice_type INTEGER, " +
                "questions nVARCHAR(20), " +
                "question_images nVARCHAR(20), " +
                "options nVARCHAR(20), " +
                "explained nVARCHAR(20), " +
                "explain_images nVARCHAR(20), " +
                "high_frequency_level INTEGER, " +
                "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_high_frequency_level (" +
                "id INTEGER NOT NULL, " +
                "name nVARCHAR(20), " +
                "PRIMARY KEY (id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_year(" +
                "id INTEGER NOT NULL, " +
                "name nVARCHAR(20), " +
                "PRIMARY KEY (id))");

        // This table and the next three point at a question through title_id; SQLite checks such
        // references only when foreign-key enforcement is on for the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_wrong(" +
                "id VARCHAR(40) NOT NULL, " +
                "title_id INTEGER NOT NULL, " +
                "user_id VARCHAR(10), " +
                "correct_count INTEGER, " +
                "PRIMARY KEY (id), " +
                "FOREIGN KEY(title_Id) REFERENCES t_question(id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_favorites(" +
                "id VARCHAR(40) NOT NULL, " +
                "title_id INTEGER NOT NULL, " +
                "user_id VARCHAR(20), " +
                "PRIMARY KEY (id), " +
                "FOREIGN KEY (title_id) REFERENCES t_question(id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_random(" +
                "id VARCHAR(40) NOT NULL, " +
                "title_id INTEGER NOT NULL, " +
                "PRIMARY KEY (id), " +
                "FOREIGN KEY (title_id) REFERENCES t_question(id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_records(" +
                "id VARCAHR(40) NOT NULL, " +
                "title_id INTEGER NOT NULL, " +
                "error INTEGER NOT NULL, " +
                "user_id VARCHAR(20), " +
                "category INTEGER NOT NULL, " +
                "PRIMARY KEY (id), " +
                "FOREIGN KEY (title_id) REFERENCES t_question(id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_user(" +
                "user_id VARCHAR(10) NOT NULL, " +
                "nickname nVARCHAR(15) NOT NULL, " +
                "phone VARCHAR(12) NOT NULL, " +
                "avatar nVARCHAR(30), " +
                "avatar_url nVARCHAR(30), " +
                "uuid VARCHAR(40) NOT NULL, " +
                "answer_count INTEGER, " +
                "answer_correct_count INTEGER, " +
                "simulation_count INTEGER, " +
                "simulation_correct_count INTEGER, " +
                "login_status INTEGER, " +
                "PRIMARY KEY (user_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_version(" +
                "id INTEGER NOT NULL, " +
                "database_version VARCHAR(10), " +
                "PRIMARY KEY (id));");

        //创建第二级菜单表
        db.execSQL("CREATE TABLE IF NOT EXISTS t_section(" +
                "id INTEGER NOT NULL, " +
                "section_name nVARCHAR(20), " +
                "level_id INTEGER, " +
                "PRIMARY KEY (id));");

    }

    /**
     * With the version fixed at 1 this is never called; since onCreate runs only for a new file,
     * schema changes reach existing installs only through a higher version handled here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * volatile, so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile LocalDatabase self;
}

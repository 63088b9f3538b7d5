package com.zalbezo.gp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 多线程共用一个可写数据库：打开计数，最后一个使用者关闭时才真正关闭
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	private DBHelper helper;
	private SQLiteDatabase database;
	private int openCounter;

	private DatabaseManager(Context context) {
		helper = new DBHelper(context.getApplicationContext());
	}

	/**
	 * Must be called before getInstance, which otherwise returns null.
	 */
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the first opener really opens; later ones share the same object.
		if (openCounter++ == 0) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		// Each openDatabase needs exactly one closeDatabase; an extra close drives the count below
		// zero.
		if (--openCounter == 0) {
			database.close();
		}
	}
}

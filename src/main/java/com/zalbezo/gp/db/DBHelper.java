package com.zalbezo.gp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 支付记录数据库：一张支付表
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String TABLE_PAY = "pay";

	public DBHelper(Context context) {
		// Version 1; raising it calls onUpgrade, which does nothing, so a schema change needs code
		// there.
		super(context, "zalbezo_pay.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column but _id is TEXT; the names as spelled here are the ones DBDao queries use.
		db.execSQL("CREATE TABLE " + TABLE_PAY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, lnid TEXT, "
				+ "coorderid TEXT, encode_coorderid TEXT, mode TEXT, coin TEXT, product TEXT, amount TEXT, sku TEXT, "
				+ "clientid TEXT, serverid TEXT, isPayment TEXT, requestStatus TEXT, reason TEXT, transaction_id TEXT, "
				+ "encode_transaction_id TEXT, originaljson TEXT, signture TEXT, Ctext TEXT, current_time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

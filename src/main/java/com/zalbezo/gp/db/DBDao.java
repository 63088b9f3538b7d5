package com.zalbezo.gp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 支付表的增删改查，mode "1" 为谷歌支付
 */
public class DBDao {

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public static long insertPay(SQLiteDatabase db, ContentValues values) {
		return db.insert(DBHelper.TABLE_PAY, null, values);
	}

	/**
	 * Rows are matched on the encrypted order id, as stored.
	 */
	public static int delPay(SQLiteDatabase db, String encodeCoorderid) {
		return db.delete(DBHelper.TABLE_PAY, "encode_coorderid = ?", new String[] { encodeCoorderid });
	}

	/**
	 * @param whereArgs uid, lnid, encode_coorderid
	 */
	public static int updataPayResult(SQLiteDatabase db, ContentValues values, String[] whereArgs) {
		// Returns the number of rows changed; zero means no row matched all three.
		return db.update(DBHelper.TABLE_PAY, values, "uid = ? AND lnid = ? AND encode_coorderid = ?", whereArgs);
	}

	public static Cursor queryGooglePay(SQLiteDatabase db, String sku, String encodeTransactionId, String uid, String lnid) {
		// mode '1' marks Google payments; the arguments follow the placeholders in order.
		return db.query(DBHelper.TABLE_PAY, null, "mode = '1' AND sku = ? AND encode_transaction_id = ? AND uid = ? AND lnid = ?",
				new String[] { sku, encodeTransactionId, uid, lnid }, null, null, null);
	}

	/**
	 * All Google payment rows for this uid and lnid. Callers must close the returned cursors.
	 */
	public static Cursor queryNoUnconsumeGoodsButQueryGooglePay(SQLiteDatabase db, String uid, String lnid) {
		return db.query(DBHelper.TABLE_PAY, null, "mode = '1' AND uid = ? AND lnid = ?",
				new String[] { uid, lnid }, null, null, null);
	}

	public static Cursor queryOtherPay(SQLiteDatabase db, String uid, String lnid) {
		return db.query(DBHelper.TABLE_PAY, null, "mode <> '1' AND uid = ? AND lnid = ?",
				new String[] { uid, lnid }, null, null, null);
	}

	public static Cursor queryDB(SQLiteDatabase db) {
		return db.query(DBHelper.TABLE_PAY, null, null, null, null, null, null);
	}
}

/*
 * Creates and opens the single-table SQLite file log.db that DatabaseManager uses for the
 * conversation log.
 */
package net.f425.android.partner.local_memory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ロボットの音声とユーザーの音声の対話履歴を保存する.
 * 
 * 
 */
public class LogOpenHelper extends SQLiteOpenHelper {

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public LogOpenHelper(Context context) {
		super(context, "log.db", null, 1);
	}

	/**
	 * 新規テーブル作成を行う.
	 * 
	 * @param db
	 *            データベースへのアクセスオブジェクト
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id autoincrements and is the key DatabaseManager deletes by; name is the only column
		// that must be non-null.
		String sql = "create table log (_id  integer primary key autoincrement not null, date  text, name  text not null, speech  text )";
		db.execSQL(sql);
	}

	/**
	 * テーブル構造をバージョンアップする.
	 * 
	 * @param db
	 *            データベースへのアクセスオブジェクト
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

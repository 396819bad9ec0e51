/*
 * Keeps the app's conversation log in the log table of LogOpenHelper's database, through one
 * lazily created shared instance. Building that instance prunes the table, first by day of month
 * and then by row count, before any insert or the startup replay in setDialogue. Each method opens
 * its own database handle and closes it before returning.
 */
package net.f425.android.partner.local_memory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import net.f425.android.partner.activity.MainActivity;

public class DatabaseManager {

	// 全体を通して必要な変数
	private static MainActivity activity;
	/**
	 * Date string of the last row walked by setDialogue or deletePast; it stays empty when the
	 * table had no rows.
	 */
	private String previous;
	//↓↓↓毎回生成されるのを防ぐ↓↓↓
	public static DatabaseManager instance;
	private Handler handler;
	//↑↑↑毎回生成されるのを防ぐ↑↑↑
	
	// コンストラクタ
	DatabaseManager() {
		activity = MainActivity.getInstance();
		this.previous = "";
		instance = this;
		this.handler = new Handler();
		// Date pruning runs first, so the count cap below only counts rows that survived it.
		this.deletePast();
		this.deleteAmount();
	}
	
	public synchronized static DatabaseManager getInstance(){
		if(instance == null){
			instance = new DatabaseManager();
		}
		return instance;
	}
	
	/**
	 * 対話データをテーブルに挿入する
	 * @param table テーブル名
	 * @param name 話し手
	 * @param content 発話文
	 * @return long
	 */
	public long insert(String table, String name, String content) {
		
		// DBを開く
		LogOpenHelper helper = new LogOpenHelper(activity);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// データを挿入する
		ContentValues insertValues = new ContentValues();
		// Stored as Date.toString(), whose third space-separated token is the two-digit day of
		// month that deletePast parses.
		insertValues.put("date", new Date().toString());
		insertValues.put("name", name);
		insertValues.put("speech", content);
		long res = db.insert(table, name, insertValues);
		
		// DBを閉じる
		db.close();
		
		return res;
	}

	/**
	 * アプリ起動時に表示される対話を設置する
	 */
	public void setDialogue() {
		
		// DBを開く
		LogOpenHelper helper = new LogOpenHelper(activity);
		SQLiteDatabase db = helper.getReadableDatabase();

		// データの取得を行う
		Cursor c = db.query("log", new String[] { "date", "name", "speech" },
				null, null, null, null, null);
		boolean mov = c.moveToFirst();

		// 対話を読み込んで表示
		String result = "";
		String date = "";
		while (mov) {
			date = c.getString(0);
			String name = c.getString(1);
			String speech = c.getString(2);
			result += speech + "\n";
			activity.add2Dialogue(name, speech);
			mov = c.moveToNext();
		}
		previous = date;

		// DBを閉じる
		c.close();
		db.close();
	}
	
	/**
	 * 日付の古い対話を削除する
	 */
	public void deletePast() {
		LogOpenHelper helper = new LogOpenHelper(activity);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("log",new String[] { "date", "name", "speech", "_id" }, null, null, null, null, null);
		boolean mov = c.moveToFirst();
		String date = "";
		String day;
		while (mov) {
			date = c.getString(0);
			int id = c.getInt(3);
			// In the Date.toString() layout the third token is the day of month, so "05" parses to
			// 5.
			day = date.split(" ", 0)[2];
			int day_int = Integer.parseInt(day);
			int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			if(today == 1){
				// On the 1st the limit becomes 36, so the comparison below holds for every day
				// from 1 to 31.
				today += 35;
			}
			// Example: on the 10th, rows stamped on days 1 to 7 are deleted and days 8 to 31 are
			// kept.
			if(day_int < today - 2){
				Log.d("DM",day);
				db.delete("log", "_id=?", new String[]{String.valueOf(id)});
			}
			mov = c.moveToNext();
		}
		previous = date;
		// Close Cursor & DB
		c.close();
		db.close();
	}
	
	/**
	 * 件数が上限を超えた分の古い対話を削除する
	 */
	private void deleteAmount() {
		long threshold = 1000;//1000
		LogOpenHelper helper = new LogOpenHelper(activity);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("log",new String[] { "date", "name", "speech", "_id" }, null, null, null, null, null);
		boolean mov = c.moveToFirst();
		long record_count = DatabaseUtils.queryNumEntries(db, "log");
		Log.d("DM", "recordCount : " + record_count);
		if(record_count >= threshold){
			// Example with 1005 rows: count runs from 0 to 5, so six rows are removed in cursor
			// order, leaving 999.
			for(long count = 0; (mov && count <= record_count-threshold); ++count){
				int id = c.getInt(3);
				db.delete("log", "_id=?", new String[]{String.valueOf(id)});
				mov = c.moveToNext();
			}
		}
		// Close Cursor & DB
		c.close();
		db.close();
	}
}

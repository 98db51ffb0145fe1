package com.garmemex.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

	public DatabaseHandler(Context context) {
		super(context, "garmemex.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date TEXT, sc TEXT, type INTEGER, sync INTEGER DEFAULT 0)"); //type 1 ricevuto, 2 inviato
		db.execSQL("CREATE TABLE idpush(_id INTEGER PRIMARY KEY AUTOINCREMENT, id_ser TEXT, pay TEXT, code TEXT, id_mex TEXT)");
		db.execSQL("CREATE TABLE notifications(_id INTEGER PRIMARY KEY, unread INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private long insert(String table, ContentValues values){
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(table, null, values);
		db.close();
		return id;
	}

	private long put_SMS(String address, String body, String date, String sc, int type){
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("sc", sc);
		values.put("type", type);
		return insert("sms", values);
	}

	public boolean put_SMS_in(String from, String body, String date, String sc){
		return put_SMS(from, body, date, sc, 1) != -1;
	}

	public long put_SMS_out(String dest, String body, String date, String sc){
		return put_SMS(dest, body, date, sc, 2);
	}

	public void save_idpush(String id_ser, String pay, String code, String id_mex){
		ContentValues values = new ContentValues();
		values.put("id_ser", id_ser);
		values.put("pay", pay);
		values.put("code", code);
		values.put("id_mex", id_mex);
		insert("idpush", values);
	}

	public void update_service_pay(String id_ser, String pay, String code){
		ContentValues values = new ContentValues();
		values.put("pay", pay);
		SQLiteDatabase db = getWritableDatabase();
		db.update("idpush", values, "id_ser=? AND code=?", new String[]{id_ser, code});
		db.close();
	}

	public void update_notifications(boolean unread){
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("unread", unread ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		db.replace("notifications", null, values);
		db.close();
	}

	public void delete_notifications(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("notifications", null, null);
		db.close();
	}

	public ArrayList<String[]> get_SMS_in_nosync(){ //SMS ricevuti non ancora inoltrati: _id, address, body, date
		ArrayList<String[]> list = new ArrayList<String[]>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("sms", new String[]{"_id", "address", "body", "date"}, "type=? AND sync=?", new String[]{"1", "0"}, null, null, "_id");
		while (c.moveToNext()){
			list.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
		}
		c.close();
		db.close();
		return list;
	}

	public void update_SMS_sync(String id){
		ContentValues values = new ContentValues();
		values.put("sync", 1);
		SQLiteDatabase db = getWritableDatabase();
		db.update("sms", values, "_id=?", new String[]{id});
		db.close();
	}
}

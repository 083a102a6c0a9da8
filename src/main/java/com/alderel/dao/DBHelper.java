/*
 * Opens the SQLite file umplusdb and creates the shared cert and localData tables when the file is
 * first made. It offers thin insert, replace, update, delete and query wrappers that CertDao and
 * LocalDataDao call. Each wrapper fetches a writable or readable database and stores it in the db
 * field, which close later shuts. The createNew methods make per-app tables by appending the appId
 * to cert or localData, with the same columns as the shared tables.
 */
package com.alderel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME="umplusdb";
	private static final int DB_VERSION = 1;

	public static final String TBL_CERT="cert";
	public static final String TBL_LOCAL_DATA="localData";

	/**
	 * Last handle fetched by any method; close acts on this one only. Every wrapper fetches it
	 * again, so a closed handle is reopened on the next call.
	 */
	private SQLiteDatabase db;
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	//创建证书表
	private static final String CREATE_TBL_CERT=" create table if not exists "+TBL_CERT+
			"(" +
			"id integer primary key autoincrement," +
			"containerId text," +
			"privateKey text," +
			"signCert text," +
			"encryptKey text," +
			"encryptCert text," +
			"pin text," +
			"userInfo text" +
			") ";

	//创建证书表初始头部
	private static final String CREATE_TBL_CERT_INIT_HEADER=" create table if not exists cert";

	//创建证书表初始尾部
	private static final String CREATE_TBL_CERT_INIT_FOOTER=
			"(" +
			"id integer primary key autoincrement," +
					"containerId text," +
					"privateKey text," +
					"signCert text," +
					"encryptKey text," +
					"encryptCert text," +
					"pin text," +
					"userInfo text" +
					") ";

	//创建本地数据表
	private static final String CREATE_TBL_LOCAL_DATA=" create table if not exists "+TBL_LOCAL_DATA+
			"(" +
			"id integer primary key autoincrement," +
			"raw text" +
			") ";

	//创建本地数据表初始头部
	private static final String CREATE_TBL_LOCAL_DATA_INIT_HEADER=" create table if not exists localData";

	//创建本地数据表初始尾部
	private static final String CREATE_TBL_LOCAL_DATA_INIT_FOOTER=
			"(" +
			"id integer primary key autoincrement," +
					"raw text" +
					") ";

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		// Runs only when the database file does not yet exist; per-app tables are not made here
		// but on demand by the createNew methods.
		db.execSQL(CREATE_TBL_CERT);
		db.execSQL(CREATE_TBL_LOCAL_DATA);

	}

	public long insert(String table, ContentValues cv){
		db=getWritableDatabase();
		return db.insert(table, null, cv);
	}

	public long replace(String table, ContentValues cv){
		db=getWritableDatabase();
		return db.replace(table, null, cv);
	}
	
	public void delete(String table,String where){
		db=getWritableDatabase();
		db.delete(table, where, null);
	}
	
	public void update(String table,ContentValues cv,String where){
		db=getWritableDatabase();
		db.update(table, cv, where, null);
	}
	
	public Cursor query(String table,String where){
		db=getReadableDatabase();
		// Null columns returns all columns in table order, which the DAOs read by index. Rows come
		// newest first by id.
		return db.query(table, null, where, null, null, null, "id desc");
	}
	
	public Cursor rawQuery(String sql,String[] selectionArgs){
		db=getReadableDatabase();
		return db.rawQuery(sql, selectionArgs);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	@Override
	public void close(){
		if(db!=null){
			db.close();
		}
	}

	/**
	 * 创建新证书表
	 *
	 * @param appId 应用标识
	 */
	public void createNewCertTable(String appId) {
		db = getWritableDatabase();
		db.execSQL(CREATE_TBL_CERT_INIT_HEADER + appId + CREATE_TBL_CERT_INIT_FOOTER);
	}

	/**
	 * 创建新本地数据表
	 *
	 * @param appId 应用标识
	 */
	public void createNewLocalDataTable(String appId) {
		db = getWritableDatabase();
		db.execSQL(CREATE_TBL_LOCAL_DATA_INIT_HEADER + appId + CREATE_TBL_LOCAL_DATA_INIT_FOOTER);
	}

}

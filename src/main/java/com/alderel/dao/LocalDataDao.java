/*
 * Saves and reads raw text records through DBHelper, in the localData table or in a per-app table
 * named localData plus the appId. Each appId method first creates its table if missing, and every
 * method closes the database when done. Reads return only the newest row.
 */
package com.alderel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class LocalDataDao {
	private DBHelper db;
	public LocalDataDao(Context context){
		db=new DBHelper(context);
	}
	public int addData(LocalData data){
		ContentValues cv=new ContentValues();
		cv.put("raw", data.getRaw());
		// Returns the new row id as int, or -1 if the insert fails.
		int result=(int) db.insert(DBHelper.TBL_LOCAL_DATA, cv);
		db.close();
		return result;
	}

	public int addData(LocalData data, String appId) {
		db.createNewLocalDataTable(appId);
		ContentValues cv = new ContentValues();
		cv.put("raw", data.getRaw());
		int result = (int) db.insert(DBHelper.TBL_LOCAL_DATA+appId, cv);
		db.close();
		return result;
	}

	public void updateData(LocalData data){
		ContentValues cv = new ContentValues();
		cv.put("raw", data.getRaw());
		// Targets the row by id, so data must carry an id from a read or from addData.
		db.update(DBHelper.TBL_LOCAL_DATA, cv, "id="+data.getId());
		db.close();
	}

	public void updateData(LocalData data, String appId) {
		db.createNewLocalDataTable(appId);
		ContentValues cv = new ContentValues();
		cv.put("raw", data.getRaw());
		db.update(DBHelper.TBL_LOCAL_DATA + appId, cv, "id=" + data.getId());
		db.close();
	}

	public LocalData getLocalData(){
		Cursor cursor = db.query(DBHelper.TBL_LOCAL_DATA, "");
		cursor.moveToFirst();
		LocalData data = null;
		// The first row of the id-desc cursor is the newest one, and it is the one returned. The
		// result is null when the table is empty.
		if(!cursor.isAfterLast()){
			  data = new LocalData();
			  data.setId(cursor.getInt(0));
			  data.setRaw(cursor.getString(1));
		}
		cursor.close();
		db.close();
		return data;
	}

	public LocalData getLocalData(String appId) {
		db.createNewLocalDataTable(appId);
		// A newly created per-app table is empty, so the first read for an appId returns null.
		Cursor cursor = db.query(DBHelper.TBL_LOCAL_DATA + appId, "");
		cursor.moveToFirst();
		LocalData data = null;
		if (!cursor.isAfterLast()) {
			data = new LocalData();
			data.setId(cursor.getInt(0));
			data.setRaw(cursor.getString(1));
		}
		cursor.close();
		db.close();
		return data;
	}

	public void deleteData(LocalData data){
		// Deletes by id only; a LocalData whose id matches no row leaves the table unchanged.
		db.delete(DBHelper.TBL_LOCAL_DATA, "id="+data.getId());
		db.close();
	}

	public void deleteData(LocalData data, String appId) {
		db.createNewLocalDataTable(appId);
		db.delete(DBHelper.TBL_LOCAL_DATA + appId, "id=" + data.getId());
		db.close();
	}
}

/*
 * Stores and reads certificate records in SQLite through DBHelper, either in the shared cert table
 * or in a per-application table named cert followed by the appId. Each appId-taking method first
 * calls createNewCertTable so that table exists, then runs one insert, update, query or delete,
 * and ends by closing the database handle. Reads map cursor columns 0 to 7 by position to id,
 * containerId, privateKey, signCert, encryptKey, encryptCert, pin and userInfo, the column order
 * of DBHelper's create statements. Rows come back newest first because DBHelper.query sorts by id
 * descending.
 */
package com.alderel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CertDao {
	/**
	 * Helper owned by this DAO; each method ends by closing the handle the helper last opened.
	 */
	private DBHelper db;
	public CertDao(Context context){
		db=new DBHelper(context);
	}
	/**
	 * 插入证书
	 * @param cert
	 * @return 证书ID
	 */
	public int addCert(Cert cert){
		ContentValues cv=new ContentValues();
		cv.put("containerId", cert.getContainerId());
		cv.put("privateKey", cert.getPrivateKey());
		cv.put("signCert", cert.getSignCert());

		cv.put("encryptKey", cert.getEncryptKey());
		cv.put("encryptCert", cert.getEncryptCert());

		cv.put("pin", cert.getPin());
		cv.put("userInfo", cert.getUserInfo());

		// Row id from SQLiteDatabase.insert, narrowed to int; it is -1 when the insert fails. The
		// id column autoincrements, so each new row gets a larger id than earlier ones.
		int result=(int) db.insert("cert", cv);
		db.close();
		return result;
	}

	/**
	 * 指定证书表插入证书
	 *
	 * @param cert 证书实例
	 * @param appId    应用标识
	 * @return 证书ID
	 */
	public int addCert(Cert cert, String appId) {
		// Creates the table only if missing. For example, appId "A1" gives table certA1, with the
		// same eight columns as the shared table.
		db.createNewCertTable(appId);
		ContentValues cv = new ContentValues();
		cv.put("containerId", cert.getContainerId());
		cv.put("privateKey", cert.getPrivateKey());
		cv.put("signCert", cert.getSignCert());

		cv.put("encryptKey", cert.getEncryptKey());
		cv.put("encryptCert", cert.getEncryptCert());

		cv.put("pin", cert.getPin());
		cv.put("userInfo", cert.getUserInfo());

		int result = (int) db.insert(DBHelper.TBL_CERT + appId, cv);
		db.close();
		return result;
	}

	/**
	 * 更新证书
	 * @param cert
	 */
	public void updateCert(Cert cert){
		ContentValues cv = new ContentValues();
		cv.put("containerId", cert.getContainerId());
		cv.put("privateKey", cert.getPrivateKey());
		cv.put("signCert", cert.getSignCert());

		cv.put("encryptKey", cert.getEncryptKey());
		cv.put("encryptCert", cert.getEncryptCert());

		cv.put("pin", cert.getPin());
		cv.put("userInfo", cert.getUserInfo());
		// Matches the row by the cert's id, so the Cert must come from one of this DAO's reads or
		// carry the id addCert returned. An id that matches no row changes nothing. All seven data
		// columns are written, so a null field in cert overwrites the stored value with null.
		db.update(DBHelper.TBL_CERT, cv, "id="+cert.getId());
		db.close();
	}

	/**
	 * 指定证书表更新证书
	 *
	 * @param cert
	 * @param appId
	 */
	public void updateCert(Cert cert, String appId) {
		db.createNewCertTable(appId);
		ContentValues cv = new ContentValues();
		cv.put("containerId", cert.getContainerId());
		cv.put("privateKey", cert.getPrivateKey());
		cv.put("signCert", cert.getSignCert());

		cv.put("encryptKey", cert.getEncryptKey());
		cv.put("encryptCert", cert.getEncryptCert());

		cv.put("pin", cert.getPin());
		cv.put("userInfo", cert.getUserInfo());
		db.update(DBHelper.TBL_CERT + appId, cv, "id=" + cert.getId());
		db.close();
	}

	/*
	 * 根据containerID 查询
	 */
	public Cert getCertByContainerId(String containerId) {
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
		// String.valueOf turns a null containerId into the text null, which then matches only a
		// stored containerId equal to that text.
		Cursor cursor = db.query(DBHelper.TBL_CERT,
				"containerId=" + DatabaseUtils.sqlEscapeString(String.valueOf(containerId)));
		cursor.moveToFirst();
		Cert cert = null;
		// The loop body runs at most once. Since rows are sorted by id descending, the break keeps
		// the newest row with this containerId, and cert stays null when none matches.
		while(!cursor.isAfterLast()){
			cert = new Cert();
			cert.setId(cursor.getInt(0));
			cert.setContainerId(cursor.getString(1));
			cert.setPrivateKey(cursor.getString(2));
			cert.setSignCert(cursor.getString(3));
			cert.setEncryptKey(cursor.getString(4));
			cert.setEncryptCert(cursor.getString(5));
			cert.setPin(cursor.getString(6));
			cert.setUserInfo(cursor.getString(7));
			break;
		}
		cursor.close();
		db.close();
		return cert;
	}

	/**
	 * 指定证书表查询
	 *
	 * @param containerId 容器ID
	 * @param appId       应用标识
	 * @return 证书实例
	 */
	public Cert getCertByContainerId(String containerId, String appId) {
		// Creating the per-app table first lets a never-used appId return null instead of raising
		// an SQLite error for a missing table.
		db.createNewCertTable(appId);
		Cursor cursor = db.query(DBHelper.TBL_CERT + appId, "containerId=" + DatabaseUtils.sqlEscapeString(String.valueOf(containerId)));
		cursor.moveToFirst();
		Cert cert = null;
		while (!cursor.isAfterLast()) {
			cert = new Cert();
			cert.setId(cursor.getInt(0));
			cert.setContainerId(cursor.getString(1));
			cert.setPrivateKey(cursor.getString(2));
			cert.setSignCert(cursor.getString(3));
			cert.setEncryptKey(cursor.getString(4));
			cert.setEncryptCert(cursor.getString(5));
			cert.setPin(cursor.getString(6));
			cert.setUserInfo(cursor.getString(7));
			break;
		}
		cursor.close();
		db.close();
		return cert;
	}

	/**
	 * 查询所有证书
	 * @return
	 */
	public List<Cert> getAllCerts(){
		List<Cert> list = new ArrayList<Cert>();
		// No selection filter, so every row is read, newest first.
		Cursor cursor = db.query(DBHelper.TBL_CERT, "");
		cursor.moveToFirst();
		// isAfterLast is true at once for an empty table, which gives an empty list.
		while (!cursor.isAfterLast()){
			Cert cert = new Cert();
			cert.setId(cursor.getInt(0));
			cert.setContainerId(cursor.getString(1));
			cert.setPrivateKey(cursor.getString(2));
			cert.setSignCert(cursor.getString(3));
			cert.setEncryptKey(cursor.getString(4));
			cert.setEncryptCert(cursor.getString(5));
			cert.setPin(cursor.getString(6));
			cert.setUserInfo(cursor.getString(7));
			list.add(cert);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 指定证书表查询所有证书
	 *
	 * @param appId 应用标识
	 * @return 证书列表
	 */
	public List<Cert> getAllCerts(String appId) {
		db.createNewCertTable(appId);
		List<Cert> list = new ArrayList<Cert>();
		Cursor cursor = db.query(DBHelper.TBL_CERT + appId, "");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Cert cert = new Cert();
			cert.setId(cursor.getInt(0));
			cert.setContainerId(cursor.getString(1));
			cert.setPrivateKey(cursor.getString(2));
			cert.setSignCert(cursor.getString(3));
			cert.setEncryptKey(cursor.getString(4));
			cert.setEncryptCert(cursor.getString(5));
			cert.setPin(cursor.getString(6));
			cert.setUserInfo(cursor.getString(7));
			list.add(cert);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return list;
	}


	/**
	 * 查询在使用中的证书（生效）
	 * @return
	 */
	public List<Cert> getAllCertsInUse(){
		List<Cert> list = new ArrayList<Cert>();
		Cursor cursor = db.query(DBHelper.TBL_CERT, "");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			// TextUtils.isEmpty is true for null as well as empty text. A row lacking either the
			// sign cert (column 3) or the encrypt cert (column 5) is therefore left out. Both
			// branches must move the cursor on, or the loop would not end.
			if (TextUtils.isEmpty(cursor.getString(3))||TextUtils.isEmpty(cursor.getString(5))){
				//签名证书或者加密证书为空，跳过
				cursor.moveToNext();
			}else {
				Cert cert = new Cert();
				cert.setId(cursor.getInt(0));
				cert.setContainerId(cursor.getString(1));
				cert.setPrivateKey(cursor.getString(2));
				cert.setSignCert(cursor.getString(3));
				cert.setEncryptKey(cursor.getString(4));
				cert.setEncryptCert(cursor.getString(5));
				cert.setPin(cursor.getString(6));
				cert.setUserInfo(cursor.getString(7));
				list.add(cert);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 指定证书表查询在使用中的证书（生效）
	 *
	 * @param appId 应用标识
	 * @return 证书列表
	 */
	public List<Cert> getAllCertsInUse(String appId) {
		db.createNewCertTable(appId);
		List<Cert> list = new ArrayList<Cert>();
		Cursor cursor = db.query(DBHelper.TBL_CERT + appId, "");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (TextUtils.isEmpty(cursor.getString(3)) || TextUtils.isEmpty(cursor.getString(5))) {
				//签名证书或者加密证书为空，跳过
				cursor.moveToNext();
			} else {
				Cert cert = new Cert();
				cert.setId(cursor.getInt(0));
				cert.setContainerId(cursor.getString(1));
				cert.setPrivateKey(cursor.getString(2));
				cert.setSignCert(cursor.getString(3));
				cert.setEncryptKey(cursor.getString(4));
				cert.setEncryptCert(cursor.getString(5));
				cert.setPin(cursor.getString(6));
				cert.setUserInfo(cursor.getString(7));
				list.add(cert);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 删除证书
	 * @param containerId
	 */
	public void deleteCert(String containerId) {
		try {
			// Removes every row with this containerId, not only the newest. Any exception from
			// delete or close is caught and dropped, so the caller gets no sign of the outcome.
			db.delete(DBHelper.TBL_CERT, "containerId=" + DatabaseUtils.sqlEscapeString(String.valueOf(containerId)));
			db.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 指定证书表删除单个证书
	 *
	 * @param containerId
	 * @param appId
	 */
	public void deleteCert(String containerId, String appId) {
		try {
			db.createNewCertTable(appId);
			db.delete(DBHelper.TBL_CERT + appId, "containerId=" + DatabaseUtils.sqlEscapeString(String.valueOf(containerId)));
			db.close();
		} catch (Exception e) {
		}
	}
}

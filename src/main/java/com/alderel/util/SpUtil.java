/*
 * Gives the app one store for settings, local data and certificates: simple values live in the
 * SharedPreferences file CaSdkDb, while local data and Cert records go through LocalDataDao and
 * CertDao. getInstance must be called first, since it sets the static context and builds the
 * shared DAOs every other method uses. Methods taking a domain use the domain-scoped DAO calls
 * when the domain is non-empty and fall back to the unscoped ones otherwise. initDb copies older
 * encrypted preference entries into the database once, guarded by a flag.
 */
package com.alderel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alderel.dao.Cert;
import com.alderel.dao.CertDao;
import com.alderel.dao.LocalData;
import com.alderel.dao.LocalDataDao;

import java.util.List;

public class SpUtil {

    /**
     * A mutable static; changing it matters only before the first load() caches the preferences.
     */
    public  static  String PREFERENCES_NAME = "CaSdkDb";
    private SharedPreferences sharedPrefs;
    private static SpUtil instance;
    private static Context context;
    private static CertDao certDao;
    private static LocalDataDao localDataDao;

    public static SpUtil getInstance(Context context) {
        // Every call replaces the static context, but the DAOs keep the context of the first call,
        // and the preferences the context current at the first load().
        SpUtil.context = context;

        if (instance == null) {
            instance = new SpUtil();
        }
        // On the first call certDao is still null, so both DAOs are built here; later calls skip
        // both checks.
        if(certDao == null){
            localDataDao = new LocalDataDao(SpUtil.context);
        }
        if(certDao == null){
            certDao = new CertDao(SpUtil.context);
        }
        return instance;
    }

    private void load() {
        // Opens the preferences on first access and caches them; each accessor calls this first,
        // so none works before getInstance has set a context.
        if (this.sharedPrefs == null) {
            this.sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    public void setBoolean(String key, boolean value) {
        load();
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        editor.putBoolean(key, value);
        // apply() writes to disk in the background, while later reads in this process see the new
        // value at once.
        editor.apply();
    }

    public boolean getBoolean(String key) {
        load();
        return this.sharedPrefs.getBoolean(key, false);
    }

    /**
     * Same as getBoolean, but a missing key reads as true instead of false.
     */
    public boolean getBoolean_true(String key) {
        load();
        return this.sharedPrefs.getBoolean(key, true);
    }

    public void setString(String key, String value) {
        load();
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key) {
        load();
        // A missing key reads as an empty string, never null.
        return this.sharedPrefs.getString(key, "");
    }

    public void setStringWithEncrypt(String key, String value) {
        load();
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        // Only the SafeEngineUtil.encryptAES form is stored, so the value must be read back
        // through getStringWithDecrypt.
        editor.putString(key, SafeEngineUtil.encryptAES(value));
        editor.apply();
    }

    public String getStringWithDecrypt(String key) {
        load();
        // A missing key sends an empty string to decryptAES.
        return SafeEngineUtil.decryptAES(this.sharedPrefs.getString(key, ""));
    }

    public void setInt(String key, int value) {
        load();
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key) {
        load();
        // A missing key reads as -1, so a stored -1 cannot be told apart from no value.
        return this.sharedPrefs.getInt(key, -1);
    }

    public String[] getStringList(String key) {
        load();
        String listStr = this.sharedPrefs.getString(key, null);
        // Both a missing key and an empty stored string yield null rather than an empty array.
        if(listStr == null || listStr.length() <= 0){
            return null;
        }
        // String.split drops trailing empty parts, so the stored a,b, comes back as two items.
        return listStr.split(",");
    }

    public void setStringList(String key, String[] objList) {
        load();
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        String listStr = "";
        // A null list writes nothing and leaves any stored value; an empty array stores an empty
        // string, which getStringList reads as null.
        if(objList != null){
            for (String obj : objList) {
                // Each item gets a trailing comma, so an item that itself holds a comma splits
                // into several on reading.
                listStr += obj + ",";
            }
            editor.putString(key, listStr);
        }
        editor.apply();
    }

    //将SharedPreferences数据迁移到数据库
    public void initDb() {
        // Runs only while the sp2sq flag is unset; the flag is written last, so an exception
        // partway through leaves it unset and the copy runs again on the next call.
        boolean isInit = getInstance(context).getBoolean(CommonValue.SP_KEY_SP_TO_SQ);
        if(!isInit) {
            String data = getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_LOCAL_DATA);
            LocalData localData = new LocalData();
            // The decrypted local data is added as a new row even when it is an empty string.
            localData.setRaw(data);
            localDataDao.addData(localData);

            List<String> containerIds = CommonUtil.getContainerIds(context);
            for (int i = 0; i < containerIds.size(); i++) {
                Cert cert = new Cert();
                String containerId = containerIds.get(i);
                cert.setContainerId(containerId);
                // Each Cert field is read from its key prefix plus the container id, e.g.
                // privateKey_ followed by the id.
                cert.setPrivateKey(getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId));
                cert.setSignCert(getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_SIGN_CERT + containerId));
                cert.setEncryptKey(getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_KEY + containerId));
                cert.setEncryptCert(getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId));
                cert.setPin(getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_PIN + containerId));
                cert.setUserInfo(getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_USER_INFO + containerId));

                certDao.addCert(cert);
            }
            getInstance(context).setBoolean(CommonValue.SP_KEY_SP_TO_SQ, true);
        }
    }

    public void saveLocalData(String data){
        // Upsert on the single unscoped LocalData row: update it if present, otherwise create it.
        LocalData localData = localDataDao.getLocalData();
        if(localData == null){
            localData = new LocalData();
            localData.setRaw(data);
            localDataDao.addData(localData);
        }
        else{
            localData.setRaw(data);
            localDataDao.updateData(localData);
        }
    }

    public void saveLocalData(String data, String domain){
        // TextUtils.isEmpty is true for null as well as an empty string, so both fall back to the
        // unscoped store.
        if(!TextUtils.isEmpty(domain)) {
            LocalData localData = localDataDao.getLocalData(domain);
            if (localData == null) {
                localData = new LocalData();
                localData.setRaw(data);
                localDataDao.addData(localData, domain);
            } else {
                localData.setRaw(data);
                localDataDao.updateData(localData, domain);
            }
        }
        else{
            saveLocalData(data);
        }
    }

    public String getLocalData(){
        LocalData localData = localDataDao.getLocalData();
        if(localData != null){
            return localData.getRaw();
        }
        // No stored row gives an empty string, matching getString's default.
        return "";
    }

    public String getLocalData(String domain){
        if(!TextUtils.isEmpty(domain)) {
            LocalData localData = localDataDao.getLocalData(domain);
            if (localData != null) {
                return localData.getRaw();
            }
            return "";
        }
        return getLocalData();
    }

    //证书数据库
    public void saveCert(Cert cert){
        // Upsert keyed by container id: the lookup only decides between update and add, and the
        // passed cert is what gets written.
        Cert dbCert = certDao.getCertByContainerId(cert.getContainerId());
        if(dbCert != null){
            certDao.updateCert(cert);
        }
        else{
            certDao.addCert(cert);
        }
    }

    public void saveCert(Cert cert, String domain){
        if(!TextUtils.isEmpty(domain)) {
            Cert dbCert = certDao.getCertByContainerId(cert.getContainerId(), domain);
            if (dbCert != null) {
                certDao.updateCert(cert, domain);
            } else {
                certDao.addCert(cert, domain);
            }
        }
        else{
            saveCert(cert);
        }
    }

    public Cert getCert(String containerId){
        return certDao.getCertByContainerId(containerId);
    }

    public Cert getCert(String containerId, String domain){
        if(!TextUtils.isEmpty(domain)) {
            return certDao.getCertByContainerId(containerId, domain);
        }
        return getCert(containerId);
    }

    public void deleteCert(String containerId){
        certDao.deleteCert(containerId);
    }

    public void deleteCert(String containerId, String domain){
        if(!TextUtils.isEmpty(domain)) {
            certDao.deleteCert(containerId, domain);
        }
        else{
            deleteCert(containerId);
        }
    }

    public List<Cert> getCertList(){
        return certDao.getAllCertsInUse();
    }

    public List<Cert> getCertList(String domain){
        if(!TextUtils.isEmpty(domain)) {
            return certDao.getAllCertsInUse(domain);
        }
        return getCertList();
    }
}

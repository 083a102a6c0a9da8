/*
 * Holds the options for a liveness-detection run and turns them into a JSON string that also
 * carries the manager's static token. Every constructor first calls the no-argument one, so the
 * defaults there apply unless a later argument overrides them. updateValues copies one config onto
 * another, and toJsonStr serialises the result and logs it.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.intention.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EsLDTInitConfig {
    EsTitleLanguage titleLanguage;
    String keyType;
    int livingType;
    boolean takePhotoEveryType;
    public int mode;
    public boolean withOCR;
    public boolean navigate;
    /**
     * Default Chinese title and message for the camera permission prompt. updateValues does not
     * copy these fields and toJsonStr does not write them.
     */
    public String permissionToastTitle = "相机权限申请说明";
    public String permissionToastMsg = "为了您正常使用人脸识别功能，需要访问您的相机权限。如您拒绝开启权限，将无法使用此功能。";

    public boolean ocrFirst;
    public boolean ocrIncFront;

    /**
     * livingType is not set here, so this constructor leaves it at the int default of 0.
     */
    public EsLDTInitConfig() {
        titleLanguage = EsTitleLanguage.CN;
        keyType = EsCryptKeyType.DEFAULT;
        takePhotoEveryType = false;
        mode = 0;
        withOCR = false;
        navigate = false;
        ocrFirst=false;
        ocrIncFront=false;
    }

    public EsLDTInitConfig(int livingType) {
        // Fills in every default before the arguments overwrite only the fields they name.
        this();
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage, int livingType) {
        this();
        this.titleLanguage = titleLanguage;
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage, String keyType, int livingType) {
        this();
        this.titleLanguage = titleLanguage;
        this.keyType = keyType;
        this.livingType = livingType;
    }

    /**
     * Overwrites every field except the two permission prompt strings with the values from config.
     * The getters are called on config directly, so a null argument throws before any field
     * changes.
     */
    public void updateValues(EsLDTInitConfig config) {
        this.titleLanguage = config.getTitleLanguage();
        this.keyType = config.getKeyType();
        this.livingType = config.getLivingType();
        this.takePhotoEveryType = config.takePhotoEveryType;
        this.mode = config.mode;
        this.withOCR = config.withOCR;
        this.navigate = config.navigate;
        this.ocrFirst = config.ocrFirst;
        this.ocrIncFront = config.ocrIncFront;
    }

    public EsTitleLanguage getTitleLanguage() {
        return titleLanguage;
    }

    public void setTitleLanguage(EsTitleLanguage titleLanguage) {
        this.titleLanguage = titleLanguage;
    }

    public String getKeyType() {
        return keyType;
    }

    public boolean isTakePhotoEveryType() {
        return takePhotoEveryType;
    }

    public void setTakePhotoEveryType(boolean takePhotoEveryType) {
        this.takePhotoEveryType = takePhotoEveryType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public int getLivingType() {
        return livingType;
    }

    public void setLivingType(int livingType) {
        this.livingType = livingType;
    }

    public boolean isNavigate() {
        return navigate;
    }

    public void setNavigate(boolean navigate) {
        this.navigate = navigate;
    }

    /**
     * Builds the object in a fixed key order. The token comes from EsLivingDetectionManager at
     * call time, not from this instance. navigate and the permission strings are not included.
     */
    public String toJsonStr() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", EsLivingDetectionManager._token);
            jsonObject.put("titleLanguage", titleLanguage);
            jsonObject.put("livingType", livingType);
            jsonObject.put("keyType", keyType);
            jsonObject.put("takePhotoEveryType", takePhotoEveryType);
            jsonObject.put("mode", mode);
            jsonObject.put("withOCR", withOCR);
            jsonObject.put("ocrFirst",ocrFirst);
            jsonObject.put("ocrIncFront", ocrIncFront);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonStr = jsonObject.toString();
        MyLog.info("配置信息 ： " + jsonStr);
        return jsonStr;
    }
}

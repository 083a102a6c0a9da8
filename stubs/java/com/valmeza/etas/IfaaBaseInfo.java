/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas;

import android.content.Context;

public class IfaaBaseInfo {

    public enum IFAAAuthTypeEnum {
        AUTHTYPE_FINGERPRINT, AUTHTYPE_FACE
    }

    final Context context;
    private IFAAAuthTypeEnum authType;
    private String transactionID;
    private String transactionPayload;
    private String transactionType;
    private String userID;
    private String url;
    private String appName;
    private String passwordButtonText;

    public IfaaBaseInfo(Context context) {
        this.context = context;
    }

    public void setAuthType(IFAAAuthTypeEnum authType) {
        this.authType = authType;
    }

    public IFAAAuthTypeEnum getAuthType() {
        return authType;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactionPayload(String transactionPayload) {
        this.transactionPayload = transactionPayload;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Context getContext() {
        return context;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getUserID() {
        return userID;
    }

    public void usingDefaultAuthUI(String appName, String passwordButtonText) {
        this.appName = appName;
        this.passwordButtonText = passwordButtonText;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

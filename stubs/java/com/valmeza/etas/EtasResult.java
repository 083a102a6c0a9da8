/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas;

public class EtasResult {
    private final IfaaCommon.IFAAErrorCodeEnum code;
    private final String msg;

    public EtasResult(IfaaCommon.IFAAErrorCodeEnum code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public IfaaCommon.IFAAErrorCodeEnum getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

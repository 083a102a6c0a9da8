/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled). The message steps arrive with the biometrics issue; until then they throw
   UnsupportedOperationException. */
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

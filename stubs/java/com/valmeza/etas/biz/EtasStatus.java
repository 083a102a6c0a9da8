/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled). The message steps arrive with the biometrics issue; until then they throw
   UnsupportedOperationException. */
package com.valmeza.etas.biz;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;

public class EtasStatus {
    private final IfaaBaseInfo info;

    public EtasStatus(IfaaBaseInfo info) {
        this.info = info;
    }

    static EtasResult enrolled(IfaaBaseInfo info) {
        return ETASManager.isEnrolled(info.getAuthType())
                ? new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, "")
                : new EtasResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, "not enrolled");
    }

    public EtasResult checkStatusInit() {
        throw new UnsupportedOperationException("checkStatusInit");
    }

    public EtasResult parseResult(String ifaaInfo) {
        throw new UnsupportedOperationException("parseResult");
    }

    public EtasResult checkLocalStatus(String msg) {
        throw new UnsupportedOperationException("checkLocalStatus");
    }
}

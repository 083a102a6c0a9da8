/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas.biz;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;

public class EtasStatus {
    private final IfaaBaseInfo info;
    private final Authenticator authenticator;

    public EtasStatus(IfaaBaseInfo info) {
        this.info = info;
        this.authenticator = new Authenticator(info);
    }

    /** STATUS_REGISTERED when this device holds a key; else the status question for the service. */
    public EtasResult checkStatusInit() {
        return authenticator.hasKey() ? new EtasResult(IFAAErrorCodeEnum.STATUS_REGISTERED, "")
                : new EtasResult(IFAAErrorCodeEnum.SUCCESS, authenticator.message("status").toString());
    }

    public EtasResult parseResult(String ifaaInfo) {
        try {
            return new EtasResult(IFAAErrorCodeEnum.SUCCESS, Authenticator.answer(ifaaInfo, null).toString());
        } catch (IllegalArgumentException e) {
            return Authenticator.failure(e);
        }
    }

    /** STATUS_DELETED when the key is here but the biometric behind it is no longer enrolled. */
    public EtasResult checkLocalStatus(String msg) {
        if (authenticator.hasKey() && !ETASManager.isEnrolled(info.getAuthType())) {
            return new EtasResult(IFAAErrorCodeEnum.STATUS_DELETED, "");
        }
        return new EtasResult(IFAAErrorCodeEnum.SUCCESS, "");
    }
}

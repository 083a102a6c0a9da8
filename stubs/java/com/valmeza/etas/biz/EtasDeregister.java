/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;

public class EtasDeregister {
    private final Authenticator authenticator;

    public EtasDeregister(IfaaBaseInfo info) {
        this.authenticator = new Authenticator(info);
    }

    public EtasResult deregInit() {
        return authenticator.init("deregInit");
    }

    public void dereg(String ifaaInfo, EtasAuthenticatorCallback callback) {
        try {
            Authenticator.answer(ifaaInfo, "deregistered");
            authenticator.forget();
            callback.onResult(new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, ""));
        } catch (IllegalArgumentException e) {
            callback.onResult(Authenticator.failure(e));
        }
    }
}

/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;

public class EtasRegister {
    private final Authenticator authenticator;

    public EtasRegister(IfaaBaseInfo info) {
        this.authenticator = new Authenticator(info);
    }

    public EtasResult regInit() {
        return authenticator.init("regInit");
    }

    public void register(String ifaaInfo, EtasAuthenticatorCallback callback) {
        Authenticator.respond(ifaaInfo, "regChallenge", authenticator::register, callback);
    }

    public EtasResult regFinish(String ifaaInfo) {
        try {
            Authenticator.answer(ifaaInfo, "registered");
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, "");
        } catch (IllegalArgumentException e) {
            authenticator.forget();
            return Authenticator.failure(e);
        }
    }

    public void sendAuthStatusCodeComplete() {
    }
}

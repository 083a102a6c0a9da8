/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;

import org.json.JSONObject;

public class EtasAuthentication {
    private final Authenticator authenticator;

    public EtasAuthentication(IfaaBaseInfo info) {
        this.authenticator = new Authenticator(info);
    }

    public EtasResult authInit() {
        return authenticator.init("authInit");
    }

    public void auth(String ifaaInfo, EtasAuthenticatorCallback callback) {
        Authenticator.respond(ifaaInfo, "authChallenge", authenticator::auth, callback);
    }

    public EtasResult authFinish(String ifaaInfo) {
        try {
            JSONObject answer = Authenticator.answer(ifaaInfo, null);
            if (answer.optJSONObject("ifaa") == null) {
                return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "no token: " + ifaaInfo);
            }
            return new EtasResult(IfaaCommon.IFAAErrorCodeEnum.SUCCESS, "");
        } catch (IllegalArgumentException e) {
            return Authenticator.failure(e);
        }
    }

    public void sendAuthStatusCodeComplete() {
    }
}

/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaCommon;

public interface EtasAuthenticatorCallback {
    void onResult(EtasResult result);

    void onStatus(IfaaCommon.AuthStatusCode code);
}

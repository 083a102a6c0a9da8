/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled). The message steps arrive with the biometrics issue; until then they throw
   UnsupportedOperationException. */
package com.valmeza.etas.biz;

import com.valmeza.etas.EtasResult;
import com.valmeza.etas.IfaaBaseInfo;

public class EtasDeregister {
    private final IfaaBaseInfo info;

    public EtasDeregister(IfaaBaseInfo info) {
        this.info = info;
    }

    public EtasResult deregInit() {
        return EtasStatus.enrolled(info);
    }

    public void dereg(String ifaaInfo, EtasAuthenticatorCallback callback) {
        throw new UnsupportedOperationException("dereg");
    }
}

/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas;

public class IfaaCommon {

    public enum IFAAErrorCodeEnum {
        SUCCESS(0), STATUS_REGISTERED(1), STATUS_NOT_ENROLLED(2), STATUS_DELETED(3),
        CLIENT_ERROR_MULTI_FP_NOT_SUPPORT(4), CLIENT_ERROR(5), SERVER_ERROR(6);

        private final int value;

        IFAAErrorCodeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AuthStatusCode {
        STATUS_WAITING_FOR_INPUT, STATUS_INPUTTING, STATUS_NO_MATCH, STATUS_COMPLETE
    }
}

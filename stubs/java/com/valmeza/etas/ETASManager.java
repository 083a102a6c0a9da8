/* Stand-in for the IFAA SDK (device biometrics; not served): only the members IfaaUtil and
   AppWebActivity call. The device is described by two system properties, each a comma list of
   "fingerprint" and "face": ifaa.supported (what the device has) and ifaa.enrolled (what the user
   has enrolled); a matched finger or face is assumed whenever the type is enrolled. Messages are
   JSON; see biz/Authenticator for the protocol. */
package com.valmeza.etas;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ETASManager {

    public static void IFAAInit(Context context) {
    }

    public static List<IfaaBaseInfo.IFAAAuthTypeEnum> getSupportBIOTypes(Context context) {
        return types("ifaa.supported");
    }

    public static boolean isEnrolled(IfaaBaseInfo.IFAAAuthTypeEnum type) {
        return types("ifaa.supported").contains(type) && types("ifaa.enrolled").contains(type);
    }

    private static List<IfaaBaseInfo.IFAAAuthTypeEnum> types(String property) {
        List<IfaaBaseInfo.IFAAAuthTypeEnum> list = new ArrayList<>();
        for (String name : System.getProperty(property, "").split(",")) {
            if (name.trim().equals("fingerprint")) {
                list.add(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
            } else if (name.trim().equals("face")) {
                list.add(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FACE);
            }
        }
        return list;
    }
}

/*
 * Holds the string keys and action names shared with the web pages' scripts. JS_PARAM_* values
 * name message fields, ACTION_* values name operations, NATIVE_PARAM_* values form a separate
 * native group, and the arrays bundle some keys into fixed, ordered lists. Each value is matched
 * as exact, case-sensitive text. Renaming a constant is therefore harmless, but editing its string
 * breaks whatever script sends or expects that text.
 */
package com.alderel.auth.h5.util;

/**
 * Holds no state; every member is a static constant, so all readers see the same values.
 */
public class CommonConst {

    /**
     * Top-level keys, kept apart from the grouped argument keys that follow.
     */
    public final static String JS_PARAM_CALLBACK = "callback";
    public final static String JS_PARAM_ACTION = "action";
    public final static String JS_PARAM_PARAMS = "params";
    public final static String JS_PARAM_CALLBACK_ID = "callbackId";

    //params
    //通用
    public final static String JS_PARAM_ERROR_CODE = "errorCode";
    //www
    public final static String JS_PARAM_SHARE = "share";

    //assets
    public final static String JS_PARAM_PACKAGE = "package";
    public final static String JS_PARAM_BAR_COLOR = "barColor";
    /**
     * Same text as NATIVE_PARAM_IS_RELEASE, so one release field matches both constants.
     */
    public final static String JS_PARAM_IS_RELEASE = "release";
    public final static String JS_PARAM_WIDTH = "width";
    public final static String JS_PARAM_HEIGHT = "height";

    //device
    public final static String JS_PARAM_DEVICE_ID = "deviceId";
    /**
     * Same text as ACTION_VERSION; the key and the action name are told apart only by where they
     * appear in a message.
     */
    public final static String JS_PARAM_VERSION = "version";
    /**
     * Third entry of DEVICE_INFO_LIST.
     */
    public final static String JS_PARAM_APP_NAME = "appName";

    //userInfo
    public final static String JS_PARAM_USER_INFO = "userInfo";
    /**
     * name, idNumber and phone equal the Intent extra keys CaAuthUi writes and the order of
     * USER_INFO_LIST, so changing one text means changing all of them.
     */
    public final static String JS_PARAM_NAME = "name";
    public final static String JS_PARAM_ID_NUMBER = "idNumber";
    public final static String JS_PARAM_PHONE = "phone";

    //appInfo
    public final static String JS_PARAM_APP_ID = "appId";

    //pin
    public final static String JS_PARAM_AUTH_TYPE = "authType";
    public final static String JS_PARAM_OLD_PIN = "oldPin";
    public final static String JS_PARAM_NEW_PIN = "newPin";
    public final static String JS_PARAM_TOKEN = "token";

    //cert
    public final static String JS_PARAM_KEY = "key";
    public final static String JS_PARAM_VALUE = "value";
    public final static String JS_PARAM_CERT = "cert";
    public final static String JS_PARAM_PLAIN = "plain";
    public final static String JS_PARAM_CIPHER = "cipher";
    /**
     * Same text as ACTION_SIGN, like the version pair above.
     */
    public final static String JS_PARAM_SIGN = "sign";
    public final static String JS_PARAM_SIGNATURE = "signature";
    public final static String JS_PARAM_MSG_WRAPPER = "msgWrapper";
    public final static String JS_PARAM_CERT_LIST = "certList";
    public final static String JS_PARAM_OPERATION = "operation";
    /**
     * Capital S: the text is timeStamp, not timestamp.
     */
    public final static String JS_PARAM_TIMESTAMP = "timeStamp";
    public final static String JS_PARAM_CONTENT = "content";
    //ucm
    public final static String JS_PARAM_URL_STRING = "urlString";
    public final static String JS_PARAM_ENCRYPT_KEY = "encryptKey";
    public final static String JS_PARAM_ENCRYPT_CERT = "encryptCert";
    public final static String JS_PARAM_SIGN_CERT = "signCert";
    public final static String JS_PARAM_NATIVE_STORE_KEY = "nativeStoreKey";
    /**
     * URL is upper-case here, unlike urlString and url.
     */
    public final static String JS_PARAM_UCM_URL = "ucmURL";
    //alipay
    public final static String JS_PARAM_ORDER_STRING = "orderString";
    //wxpay
    public final static String JS_PARAM_PREPAY_ID = "prepayId";
    public final static String JS_PARAM_NONCE_STR = "nonceStr";
    public final static String JS_PARAM_PARTNER_ID = "partnerId";
    //signCert
    public final static String JS_PARAM_COMMON_NAME = "commonName";
    public final static String JS_PARAM_CONTAINER_ID = "containerId";
    public final static String JS_PARAM_IS_COORDINATE_ENCRYPT_KEY = "isCoordinateEncryptKey";
    public final static String JS_PARAM_SIGN_ALG = "signAlg";
    public final static String JS_PARAM_SIGN_HASH = "signHash";
    public final static String JS_PARAM_PIN_HASH = "pinHash";
    /**
     * P10 and DN are upper-case, unlike the camelCase keys around them.
     */
    public final static String JS_PARAM_P10 = "P10";
    public final static String JS_PARAM_DN = "DN";
    public final static String JS_PARAM_REUSE_PIN = "reusePin";

    //authCode
    public final static String JS_PARAM_FACE_ID_TOKEN = "faceIdToken";
    //open url
    public final static String JS_PARAM_URL = "url";
    //local mobile auth
    public final static String JS_PARAM_PIN = "pin";

    //living detection
    public static final String JS_PARAM_TRANSACTION_ID = "transactionId";
    public static final String JS_PARAM_RAW = "raw";
    public static final String JS_PARAM_DIGEST = "digest";
    public static final String JS_PARAM_CERT_CHAIN = "certChain";
    public static final String JS_PARAM_ALGORITHM_ID = "algorithmId";
    public static final String JS_PARAM_ACCESS_TOKEN = "accessToken";

    //certToken
    public static final String JS_PARAM_CERT_DETAIL = "item";
    public static final String JS_PARAM_CERT_EXTENSION = "extension";
    public static final String JS_PARAM_CERT_EXTENSION_OID = "oid";
    /**
     * Constant names and values differ: CERT_DETAIL is item and CERT_DETAIL_NO is itemNo, while
     * the matching action text is certItem.
     */
    public static final String JS_PARAM_CERT_DETAIL_NO = "itemNo";

    /**
     * These four keys sit without a group heading; algid is all lower-case, unlike algorithmId
     * above.
     */
    public static final String JS_PARAM_HASH = "hash";
    public static final String JS_PARAM_ALGID = "algid";
    public static final String JS_PARAM_MESSAGE = "message";
    public static final String JS_PARAM_ALGORITHM_TYPE = "algorithmType";

    //scene
    public static final String JS_PARAM_QR_CODE_INFO = "QRContent";

    //decode enveloper
    public static final String JS_PARAM_PRIVATE_KEY = "privateKey";

    //url
    public static final String JS_PARAM_URL_LIST = "urlList";

    //data
    public static final String JS_PARAM_TYPE = "type";

    //paramsFromStr
    public static final String JS_PARAM_MODE = "mode";


    //native
    public final static String NATIVE_PARAM_DOMAIN = "domain";
    /**
     * code, msg, authCode, data and state are only in the native group; release repeats the text
     * of JS_PARAM_IS_RELEASE.
     */
    public final static String NATIVE_PARAM_CODE = "code";
    public final static String NATIVE_PARAM_MSG = "msg";
    public final static String NATIVE_PARAM_IS_RELEASE = "release";
    public final static String NATIVE_PARAM_AUTH_CODE = "authCode";
    public final static String NATIVE_PARAM_DATA = "data";
    public final static String NATIVE_PARAM_STATE = "state";


    /**
     * Literal version text, not taken from the build, so it changes only when edited here.
     */
    public final static String APP_VERSION = "1.1.1";
    /**
     * Non-ASCII literal; the source file must stay in the encoding the build expects or this text
     * will be garbled.
     */
    public final static String APP_NAME = "个人多源SDK";
    /**
     * Lower-case android.
     */
    public final static String OPERATING_SYSTEM = "android";

    /**
     * Action texts mix styles: most are camelCase verbs, but AESCrypt, openURL and generateP10
     * keep capitals, and several texts do not echo their constant names.
     */
    public final static String ACTION_GET_CONFIG = "getConfig";
    public final static String ACTION_SET_ENV_CONFIGURATION = "setEnvConfiguration";
    public final static String ACTION_SCENE_LOAD_PARAMS = "sceneLoadParams";
    public final static String ACTION_LIVING_DETECTION = "livingDetection";
    /**
     * The text puts AES first, while the constant name puts it last.
     */
    public final static String ACTION_CRYPT_AES = "AESCrypt";
    public final static String ACTION_GET_USER_INFO = "getUserInfo";
    public final static String ACTION_READ_CERT = "readCert";
    /**
     * SET_DATA maps to saveData and GET_DATA to readData, so search by the string, not the
     * constant name, when matching page scripts.
     */
    public final static String ACTION_SET_DATA = "saveData";
    public final static String ACTION_FACE_AUTH = "faceAuth";
    public final static String ACTION_LOCAL_MOBILE_AUTH = "localMobileAuth";
    /**
     * aliPayAuth differs from alipay in AUTH_TYPE_LIST and from aliPay in ACTION_ALI_PAY.
     */
    public final static String ACTION_ALIPAY_AUTH = "aliPayAuth";
    public final static String ACTION_CHECK_BIOMETRY_AUTH = "checkBiometryAuth";
    public final static String ACTION_CHANGE_PIN = "changePin";
    public final static String ACTION_RESET_PIN = "resetPin";
    public final static String ACTION_VERIFY_PIN = "verifyPin";
    public final static String ACTION_LIVING_UPLOAD_VIDEO = "uploadLivingDetectionVideo";
    /**
     * Text is certExtension, while the matching argument key is extension.
     */
    public final static String ACTION_GET_CERT_EXTENSION = "certExtension";
    public final static String ACTION_GET_CERT_TOKEN = "getCertToken";
    /**
     * Init comes last in the text livingDetectionInit but first in the constant name.
     */
    public final static String ACTION_INIT_LIVING_DETECTION = "livingDetectionInit";
    public final static String ACTION_GET_CERT_DETAIL = "certItem";
    public final static String ACTION_SET_URL = "setUrl";
    public final static String ACTION_GET_DATA = "readData";
    public final static String ACTION_ENCODE_ENVELOPER = "encodeEnveloper";
    public final static String ACTION_DECODE_ENVELOPER = "decodeEnveloper";
    public final static String ACTION_BIOMETRY_TYPE = "biometryType";
    public final static String ACTION_START_BIOMETRY_AUTH = "startBiometryAuth";
    public final static String ACTION_REGISTER_BIOMETRY_AUTH = "registerBiometryAuth";
    public final static String ACTION_UNREGISTER_BIOMETRY_AUTH = "unregisterBiometryAuth";
    public final static String ACTION_BACK = "back";
    public final static String ACTION_OPEN_PAGE = "openPage";
    public final static String ACTION_CLOSE_PAGE = "closePage";
    /**
     * Same text as JS_PARAM_VERSION.
     */
    public final static String ACTION_VERSION = "version";
    public final static String ACTION_DEVICE_INFO = "deviceInfo";
    public final static String ACTION_SET_STATUS_BAR = "setStatusBarStyle";
    public final static String ACTION_SAVE_CERT = "saveCert";
    public final static String ACTION_DELETE_CERT = "deleteCert";
    public final static String ACTION_READ_ALL_CERTS = "readAllCerts";
    public final static String ACTION_OPEN_URL = "openURL";
    public final static String ACTION_CALL_PHONE = "callPhone";
    /**
     * Same text as JS_PARAM_SIGN.
     */
    public final static String ACTION_SIGN = "sign";
    public final static String ACTION_VERIFY_SIGNATURE = "verifySignature";
    public final static String ACTION_ALI_PAY = "aliPay";
    public final static String ACTION_WX_PAY = "wxPay";
    public final static String ACTION_SCAN = "scan";
    public final static String ACTION_SAVE_FILE = "saveFile";
    /**
     * Text generateP10 keeps the upper-case P10 of JS_PARAM_P10.
     */
    public final static String ACTION_GET_P10 = "generateP10";
    /**
     * authCompletion and authFailure match the two AuthCallBack methods only in meaning; nothing
     * in this class links them.
     */
    public final static String ACTION_AUTH_COMPLETION = "authCompletion";
    public final static String ACTION_AUTH_FAILURE = "authFailure";


    /**
     * Seven keys in fixed order: the first three reuse constants, the last four are literals with
     * no constant of their own. final fixes only the array reference, so writing an element would
     * change it for every reader.
     */
    public final static String[] DEVICE_INFO_LIST = {JS_PARAM_DEVICE_ID, JS_PARAM_VERSION, JS_PARAM_APP_NAME, "os", "osVersion", "model", "brand"};

    /**
     * Three entries in the order name, idNumber, phone, which CaAuthUi also uses for its extras.
     */
    public final static String[] USER_INFO_LIST = {JS_PARAM_NAME, JS_PARAM_ID_NUMBER, JS_PARAM_PHONE};

    /**
     * msg here has the same text as NATIVE_PARAM_MSG.
     */
    public final static String[] IFAA_INIT_LIST = {"touchID", "faceID", "msg"};

    /**
     * Lower-case alipay, unlike aliPayAuth and aliPay among the actions.
     */
    public final static String[] AUTH_TYPE_LIST = {"alipay", "bank", "mobile"};
}

package com.alderel.caauth;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 阿里云上传
 *
 */
public class AliYunUtil {

    private static volatile AliYunUtil aliYunUtil;

    private final String ALIYUN_SERVICE_URL = "https://oss-cn-hangzhou.aliyuncs.com";

    //DEBUG(测试)环境,存放在杭州地域镜像桶下
    private final String BUCKET_NAME_DEBUG = "test1-auth-image";

    //RELEASE(正式)环境
    private final String BUCKET_NAME_RELEASE = "prod-auth-image";

    private static OSSClient mOss = null;

    public AliYunUtil() {}

    /**
     * The volatile field with the second null check stops two threads from building two instances.
     * The constructor is public, though, and mOss is static, so every instance shares one client.
     */
    public static AliYunUtil getInstance() {
        if (aliYunUtil == null) {
            synchronized (AliYunUtil.class) {
                if (aliYunUtil == null) {
                    aliYunUtil = new AliYunUtil();
                }
            }
        }
        return aliYunUtil;
    }

    /**
     * 初始化阿里云上传SDK
     * @param context
     * @param baseUrl
     * @param esToken
     */
    public void initOSS(Context context, final String baseUrl, final String esToken) {
        // No key is held on the device. Each string the OSS SDK needs signed is sent to
        // CaAuthSdk.serviceSign with baseUrl and esToken.
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                return CaAuthSdk.serviceSign(baseUrl, content, esToken);
            }
        };
        mOss = new OSSClient(context, ALIYUN_SERVICE_URL, credentialProvider);
    }

    /**
     * 上传文件
     * @param baseUrl
     * @param uploadFilePath  上传文件临时地址
     * @param esToken
     * @param verifyMsg
     * @param appId
     * @param appName
     * @param isProduction  是否是生产环境
     * @param callBack  told the upload's end: code 0 and the object's name, or -1 and the failure
     */
    public void uploadFile(final String baseUrl, final String uploadFilePath, final String esToken, final String verifyMsg, final String appId, final String appName, boolean isProduction, final CaCallBack callBack) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentDate = new Date(System.currentTimeMillis());
        String dateString = format.format(currentDate);
        // The random UUID keeps keys distinct even when two uploads fall in the same second. The
        // local timestamp puts a space and colons into the key.
        final String objectKeyName = UUID.randomUUID().toString() + "_" + dateString + ".mp4";
        String bucketName = isProduction? BUCKET_NAME_RELEASE : BUCKET_NAME_DEBUG;

        PutObjectRequest put = new PutObjectRequest(bucketName, objectKeyName, uploadFilePath);

        // mOss is static and set only by initOSS, so initOSS must run first or this throws
        // NullPointerException. The put is asynchronous, so this method returns before the upload
        // ends; callBack learns of the end, on the SDK's thread.
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The server learns the object key only after the put succeeds. A failed
                    // upload sends nothing to the server; the caller is told below.
                    CaAuthSdk.sendFileName(baseUrl, esToken, objectKeyName, verifyMsg, appId, appName);
                    callBack.caResult(new ResultBean(0, "上传成功", objectKeyName));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常。
                if (clientExcepion != null) {
                    // 本地异常如网络异常等。
                    clientExcepion.printStackTrace();
                }
                callBack.caResult(new ResultBean(-1, "上传失败: " + (clientExcepion != null ? clientExcepion.getMessage() : serviceException.getMessage()), ""));
            }
        });
    }

}

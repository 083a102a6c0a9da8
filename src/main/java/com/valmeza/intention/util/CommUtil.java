/*
 * Builds file locations for captured media and formats the current time for log lines. Audio files
 * get a timestamped name in a directory the caller gives. The video path is fixed under the app's
 * private files directory. An existing file at either path is deleted first.
 */
package com.valmeza.intention.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommUtil {

    static final String videoPrefixName = "ES_VIDEO";

    /*
     * @Description 创建一个音频文件名称.
     * @param  dir  音频文件保存存放的目录
     * @return File 音频文件
     */
    public static File createNewAudioFile(File dir) throws IOException
    {
        // The timestamp has second resolution, so two calls within the same second produce the
        // same name, and the second call replaces the first file.
        String currentTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        File file = new File(dir, "ES_AUDIO"+currentTime+".pcm");
        if (file .exists()) {
            file .delete();
        }
        file .createNewFile();
        return file ;
    }


    public static String getVideoPath(Context context, String fileType) {
        String mVideoFilePath = "";
        try {
            File movieFilePath = new File(context.getFilesDir(), "movies");
            if (!movieFilePath.exists()) {
                movieFilePath.mkdirs();
            }
            // The format yields "<filesDir>/movies/ES_VIDEOES_WILL_VIDEO.<fileType>"; fileType
            // "mp4" gives a name ending in ES_VIDEOES_WILL_VIDEO.mp4. The name is constant, so
            // each call removes the previous recording.
            mVideoFilePath = String.format("%s/%s%s.%s",movieFilePath.getPath(), videoPrefixName, 
            "ES_WILL_VIDEO", fileType);
            File file = new File(mVideoFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mVideoFilePath;
    }

    public static String getCurrentTime(){
        Date date = new Date(System.currentTimeMillis());
        // Millisecond precision, with hyphens in place of colons; MyLog.error prefixes every
        // message with this value.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS",Locale.getDefault());
        return simpleDateFormat.format(date);
    }
}

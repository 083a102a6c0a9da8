/*
 * Converts images between the forms the detection code needs: bitmaps to JPEG Base64 text, bitmaps
 * to raw pixel bytes, rescaled bitmaps, and camera Image frames in YUV 4:2:0 planes to one NV21
 * array. The NV21 path first copies the Y, U and V planes back-to-back into the caller's array,
 * dropping row and pixel padding. It then rewrites the chroma part in place as interleaved V/U
 * pairs. The size-capping helper estimates a scale from the JPEG size and delegates the actual
 * resize to zoomImage.
 */
package com.valmeza.intention.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * @Description 图像处理
 */
public class ImageUtil {
    /**
     * @Description 图像格式转换
     * @Param bitmap 原始位图
     * @Return 图片base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or when an IOException occurs; otherwise returns the
        // full-quality JPEG bytes encoded without line breaks.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // 以JPEG格式、质量100写入输出流
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            MyLog.error("Utils bitmapToBase64 error:" + e);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                MyLog.error("Utils bitmapToBase64 error:" + e);
            }
        }
        return result;
    }

    //质量压缩方法
    private static Bitmap imageZoom (Bitmap bitmap) {
        //图片允许最大空间   单位：KB
        double maxSize = 50.00;
        //将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        //将字节换成KB
        double mid = bitmapBytes.length / 1024;
        //判断bitmap占用空间是否大于允许最大空间  如果大于则压缩 小于则不压缩
        if (mid > maxSize) {
            //获取bitmap大小 是允许最大大小的多少倍
            double i = mid / maxSize;
            //开始压缩  此处用到平方根 将宽带和高度压缩掉对应的平方根倍
            // （1.保持刻度和高度和原bitmap比率一致，压缩后也达到了最大大小占用空间的大小）
            double newWidth = bitmap.getWidth() / Math.sqrt(i);
            double newHeight = bitmap.getHeight() / Math.sqrt(i);
            // 较短的一边不小于300
            if (newWidth < newHeight) {
                // The shorter side is raised back to 300 while keeping the source aspect ratio; a
                // 1000x2000 source first scaled to 250x500 becomes 300x600.
                if (newWidth < 300.0) {
                    newHeight = 300.0 / bitmap.getWidth() * bitmap.getHeight();
                    newWidth = 300.0;
                }
            } else if (newHeight < 300.0) {
                double scale = 300.0 / bitmap.getHeight();
                newWidth = bitmap.getWidth() * scale;
                newHeight = 300.0;
            }
            bitmap = zoomImage(bitmap, newWidth, newHeight);
        }
        return bitmap;
    }

    //缩放比率
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The matrix is applied to the whole source, so the output size is the source size times
        // the two scale factors; the true flag turns on filtering for smoother scaling.
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
    }




    /**
     * Returns 0 on success and -1 for a null image or for any exception while copying. revertHalf
     * derives plane positions from nv21.length, so the array is expected to be exactly
     * width*height*3/2 bytes.
     */
    public static int image2NV21(Image image, byte[] nv21) {
        try {
            int result = readImageIntoBuffer(image, nv21);
            if (result == -1) {
                return -1;
            }
            revertHalf(nv21);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static int readImageIntoBuffer(Image image, byte[] bytes) {
        if (image == null) {
            Log.e("NULL Image", "image is null");
            return -1;
        }
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        int offset = 0;

        // Planes are appended in order Y, U, V, and offset carries the write position so each
        // plane lands right after the previous one.
        for (int plane = 0; plane < planes.length; ++plane) {
            ByteBuffer buffer = planes[plane].getBuffer();

            int rowStride = planes[plane].getRowStride();

            int pixelStride = planes[plane].getPixelStride();

            // For multi-planar yuv images, assuming yuv420 with 2x2 chroma subsampling.
            int w = (plane == 0) ? imageWidth : imageWidth / 2;
            int h = (plane == 0) ? imageHeight : imageHeight / 2;

            // A tightly packed plane is copied in one bulk read; for a 640x480 image that is
            // 307200 bytes for Y and 76800 for each chroma plane.
            if (pixelStride == 1 && rowStride == w) {
                // Copy whole plane from buffer into |data| at once.
                int length = w * h;
                buffer.get(bytes, offset, length);
                offset += length;
            } else {
                // For a padded or interleaved plane, each row is read whole and every
                // pixelStride-th byte is kept, so with pixelStride 2 a chroma row yields bytes 0,
                // 2, 4 and so on.
                byte[] rowData = new byte[rowStride];
                for (int i = 0; i < h - 1; i++) {
                    buffer.get(rowData, 0, rowStride);
                    for (int j = 0; j < w; j++) {
                        bytes[offset++] = rowData[j * pixelStride];
                    }
                }
                // Last row is special in some devices and may not contain the full
                // |rowStride| bytes of data.
                buffer.get(rowData, 0, Math.min(rowStride, buffer.remaining()));
                for (int j = 0; j < w; j++) {
                    bytes[offset++] = rowData[j * pixelStride];
                }
            }
        }
        return 0;
    }
    
    /**
     * Treats the array as Y (the first 4/6), then U (the next 1/6), then V (the last 1/6). It
     * builds V,U pairs in a temporary array and copies them over the last third. For a 12-byte
     * array, U is bytes 8-9 and V is bytes 10-11, and the last four bytes become V0, U0, V1, U1.
     */
    private static void revertHalf(byte[] array) {
        int arrayLength = array.length;

        int uvLength = arrayLength / 3;

        byte[] uv_array = new byte[uvLength];

        int sixth = arrayLength / 6;
        int startIndex = sixth * 4;
        int endIndex = sixth * 5;
        // 交错写入 V、U，生成 NV21 的 VU 平面
        int i = 0;
        while (i < uvLength - 1) {
            uv_array[i] = array[endIndex];
            uv_array[i + 1] = array[startIndex];
            i += 2;
            endIndex++;
            startIndex++;
        }

        // uvLength*2 is where the Y plane ends, so only the chroma region is overwritten.
        int start = uvLength * 2;

        for (i = start; i < arrayLength; i++) {
            array[i] = uv_array[i - start];
        }
    }
    public static byte[] bitmap2RGBA(Bitmap bitmap) {
        //计算这个Bitmap里的字节数
        int bytes = bitmap.getByteCount();
        //分配一个字节数组对象
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        //把Bitmap复制到缓冲区
        bitmap.copyPixelsToBuffer(buffer);
        // Returns the backing array of a heap buffer sized by getByteCount, so the byte layout
        // follows the bitmap's own config, which is four bytes per pixel for ARGB_8888.
        return buffer.array();
    }
}

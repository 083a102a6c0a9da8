/*
 * The constructor sets up one QRCodeReader and a UTF-8 character-set hint, and every frame reuses
 * both. analyze copies the first plane's bytes and wraps them as a ZXing luminance source. The
 * decoded text goes straight to the listener on the thread that called analyze. Every frame is
 * closed in finally, whether it decoded, had no code, or threw.
 */
package com.alderel.auth.h5.cameraX;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Decodes a QR code from each camera frame's luminance (Y) plane and hands its text to the
 * listener; a frame without a code is skipped.
 */
public class QRcodeAnalyzer implements ImageAnalysis.Analyzer {

    private final Consumer<String> listener;
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public QRcodeAnalyzer(Consumer<String> listener) {
        this.listener = listener;
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    @Override
    public void analyze(ImageProxy image) {
        try {
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // Rewinding makes the copy start at the plane's first byte, even if the buffer's
            // position was moved.
            buffer.rewind();
            byte[] y = new byte[buffer.remaining()];
            buffer.get(y);
            // The data width is the row stride, not the image width, because rows can carry
            // padding. Cropping width by height from 0,0 leaves the padding out: stride 1088 with
            // width 1080 skips 8 bytes per row.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, plane.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            listener.accept(result.getText());
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // CameraX sends no further frames to the analyzer until this one is closed.
            image.close();
        }
    }
}

/* Stand-in for CameraX's camera provider and the camera itself (neither can be had here): only the
   members CaptureActivity calls. The "camera" is a picture file named by the system property
   camera.picture (a PNG or JPEG that a run writes): bindToLifecycle feeds the bound ImageAnalysis
   frames made from it, as YUV_420_888 planes, every 100 ms on a thread of its own, until the
   analyzer is cleared, the owner is destroyed or 300 frames have gone. Without the property the
   camera delivers no frame. */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class ProcessCameraProvider {

    public static final String PICTURE_PROPERTY = "camera.picture";
    private static final int MAX_FRAMES = 300;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<Thread> cameras = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * Only interrupts the frame threads; the analyzer stays set, unlike CameraX, where unbound use
     * cases receive nothing.
     */
    public synchronized void unbindAll() {
        for (Thread camera : cameras) {
            camera.interrupt();
        }
        cameras.clear();
    }

    /**
     * The selector is ignored and nothing is returned. CameraX picks a camera that matches the
     * selector, throws when none matches, and returns the bound Camera. Only ImageAnalysis use
     * cases get frames here.
     */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        String picture = System.getProperty(PICTURE_PROPERTY);
        if (picture == null || picture.isEmpty()) {
            return;
        }
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                Thread camera = new Thread(() -> run(owner, (ImageAnalysis) useCase, new File(picture)), "camera-stand-in");
                camera.setDaemon(true);
                cameras.add(camera);
                camera.start();
            }
        }
    }

    private static void run(LifecycleOwner owner, ImageAnalysis analysis, File picture) {
        try {
            BufferedImage image = ImageIO.read(picture);
            if (image == null) {
                return;
            }
            for (int i = 0; i < MAX_FRAMES; i++) {
                if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED
                        || !analysis.deliver(new Frame(image))) {
                    return;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // the camera stops
        }
    }

    /**
     * One YUV_420_888 frame: the full-size Y plane from the picture's luminance, and grey U and V
     * planes at half size.
     */
    private static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;

        Frame(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            byte[] y = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int rgb = image.getRGB(col, row);
                    int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                    y[row * width + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                }
            }
            byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
            java.util.Arrays.fill(chroma, (byte) 128);
            planes = new PlaneProxy[]{plane(y, width, 1), plane(chroma, (width + 1) / 2, 1), plane(chroma.clone(), (width + 1) / 2, 1)};
        }

        private static PlaneProxy plane(byte[] data, int rowStride, int pixelStride) {
            return new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        /**
         * Closing does nothing, and frames keep coming every 100 ms whether or not the last one
         * was closed. In CameraX an unclosed image holds back the next frame.
         */
        @Override
        public void close() {
        }
    }
}

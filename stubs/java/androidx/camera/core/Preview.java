/* Stand-in for CameraX (not served): only the members CaptureActivity calls. The preview shows
   nothing: there is no camera picture to draw. */
package androidx.camera.core;

public class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static class Builder {
        private final Preview preview = new Preview();

        public Builder setTargetAspectRatio(int aspectRatio) {
            preview.targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            preview.targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return preview;
        }
    }
}

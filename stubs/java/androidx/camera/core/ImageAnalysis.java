/* Stand-in for CameraX (not served): only the members CaptureActivity calls. The camera provider
   stand-in feeds the analyzer its frames. */
package androidx.camera.core;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    int backpressureStrategy;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
    }

    /**
     * Hands one frame to the analyzer on its executor; false when no analyzer is set any more.
     */
    public synchronized boolean deliver(ImageProxy image) {
        if (analyzer == null) {
            return false;
        }
        final Analyzer target = analyzer;
        try {
            executor.execute(() -> target.analyze(image));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    public static class Builder {
        private final ImageAnalysis analysis = new ImageAnalysis();

        public Builder setBackpressureStrategy(int strategy) {
            analysis.backpressureStrategy = strategy;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            analysis.targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            analysis.targetRotation = rotation;
            return this;
        }

        public ImageAnalysis build() {
            return analysis;
        }
    }
}

/* Stand-in for CameraX (not served): the base of the use cases that a camera provider binds. */
package androidx.camera.core;

public abstract class UseCase {
    int targetAspectRatio;
    int targetRotation;
}

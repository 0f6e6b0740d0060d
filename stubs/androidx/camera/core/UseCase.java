// Stand-in for CameraX's UseCase (androidx.camera:camera-core, old API): common base of the use cases.
package androidx.camera.core;

public abstract class UseCase {
}

/*
 * Subclasses implement execute. They report busy changes through setBusy and their outcome through
 * finish, which sends the held object and any stored error to the listener.
 */
package app.camera.task;

/**
 * Base class for tasks that report a busy state and a final result to a listener.
 */
public abstract class CameraTask {

    com.otaliastudios.cameraview.a_2.a_3 camera;
    TaskListener listener;
    /**
     * Subclasses set this before calling finish if they want an error reported with the result.
     */
    protected Exception error;

    public CameraTask(com.otaliastudios.cameraview.a_2.a_3 camera, TaskListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    public abstract void execute();

    protected void setBusy(boolean busy) {
        if (listener != null)
            listener.onBusyChanged(busy);
    }

    /**
     * Clearing the listener makes any later finish or setBusy call do nothing, so the result is
     * reported at most once.
     */
    protected void finish() {
        if (listener != null) {
            listener.onTaskFinished(this.camera, this.error);
            this.listener = null;
            this.camera = null;
        }
    }

    public interface TaskListener {
        void onTaskFinished(com.otaliastudios.cameraview.a_2.a_3 camera, Exception error);

        void onBusyChanged(boolean busy);
    }
}

/*
 * Abstract camera task layer that adds one shared static logger and passes its constructor
 * arguments straight to CameraTask.
 */
package app.camera.task;

import logging.Logger;

public abstract class BaseCameraTask extends CameraTask {

    protected static final Logger LOG = Logger.create(BaseCameraTask.class.getSimpleName());

    public BaseCameraTask(com.otaliastudios.cameraview.a_2.a_3 camera, TaskListener listener) {
        super(camera, listener);
    }

}

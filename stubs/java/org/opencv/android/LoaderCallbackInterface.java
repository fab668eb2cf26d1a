// Stand-in for OpenCV's Android LoaderCallbackInterface: the status codes and the callback that receives them.
package org.opencv.android;

/**
 * Only two of OpenCV's status codes are defined here.
 */
public interface LoaderCallbackInterface {
    /** OpenCV initialization finished successfully. */
    int SUCCESS = 0;
    /** OpenCV library initialization has failed. */
    int INIT_FAILED = 0xff;

    /** Called when OpenCV initialization finishes, with one of the status codes above. */
    void onManagerConnected(int status);
}

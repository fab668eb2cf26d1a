// Stand-in for OpenCV's Android Utils: matToBitmap copies an 8-bit Mat's pixels into a Bitmap with the desktop Mat API.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Copies mat (CV_8UC1 gray, CV_8UC3 RGB or CV_8UC4 RGBA) into bitmap, which must have the
     * same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        // Only the two-argument form exists here; OpenCV also offers an overload that
        // premultiplies alpha.
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4))
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4");

        byte[] row = new byte[width * channels];
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            // get() per row also works for a submat, whose rows are not contiguous
            mat.get(y, 0, row);
            for (int x = 0; x < width; x++) {
                int i = x * channels;
                int r = row[i] & 0xff;
                int g = channels == 1 ? r : row[i + 1] & 0xff;
                int b = channels == 1 ? r : row[i + 2] & 0xff;
                int a = channels == 4 ? row[i + 3] & 0xff : 0xff;
                pixels[x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
        }
    }
}

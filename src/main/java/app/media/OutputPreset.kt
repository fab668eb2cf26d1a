package app.media

import android.net.Uri
import java.io.FileDescriptor

/**
 * A new video opened for writing: fd is what the camera records into, uri is its MediaStore entry.
 */
class OutputPreset(val fd: FileDescriptor, val uri: Uri)

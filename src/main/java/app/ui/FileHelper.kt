/*
 * Creates MediaStore entries for captured videos and photos, each named after the current time and
 * placed in a Telvotro folder under Movies or Pictures. On Android 10 and later, entries are
 * inserted with RELATIVE_PATH and with IS_PENDING set to 1. Older versions create the file on disk
 * first and record its absolute path in DATA. createVideoFile opens a write descriptor and keeps
 * it in videoDescriptor, so finalizeVideo must be called once writing ends; it closes the
 * descriptor and, on Android 10 and later, publishes the video with its duration. savePhoto writes
 * the whole byte array on the IO dispatcher within the fragment's lifecycle scope.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.media.OutputPreset

@SuppressLint("InlinedApi")
class FileHelper(private val context: Context) {

    /** The descriptor of the video being written, kept open until finalizeVideo. */
    private var videoDescriptor: ParcelFileDescriptor? = null

    /**
     * mkdir creates only the last path element, so callers create the parent folder before the
     * Telvotro subfolder.
     */
    private fun makeDirectory(dir: File) {
        if (!dir.exists()) {
            dir.mkdir()
        }
    }

    private val isStorageMounted: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * After a toast, returns null when external storage is not mounted. Otherwise it inserts the
     * row and returns the raw descriptor together with the content URI. finalizeVideo closes only
     * the descriptor from the latest call.
     */
    fun createVideoFile(): OutputPreset? {
        if (!isStorageMounted) {
            Toast.makeText(context, "Error: Check Storage", Toast.LENGTH_SHORT).show()
            return null
        }

        var videoFile: File? = null
        val extension = "mp4"
        val dateTime = Date()
        // Names resolve only to the second, so two captures within the same second get the same
        // display name.
        val displayName = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)
            .format(dateTime)
        var dirDest: String
        val volumeName: String
        val extSdk29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        if (extSdk29) {
            dirDest = Environment.DIRECTORY_MOVIES + File.separator + "Telvotro"
            volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY
        } else {
            volumeName = MediaStore.VOLUME_EXTERNAL
            var picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            makeDirectory(picturesDir)
            picturesDir = File(picturesDir, "Telvotro")
            makeDirectory(picturesDir)
            videoFile = File(picturesDir, "$displayName.$extension")
            videoFile.createNewFile()
            dirDest = picturesDir.path
        }
        val list: Uri = MediaStore.Video.Media.getContentUri(volumeName)
        val media = ContentValues()
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, "$displayName.$extension")
        media.put(MediaStore.MediaColumns.MIME_TYPE, "video/$extension")
        // MediaStore date columns are in seconds, so milliseconds are divided by 1000; for
        // example, 12345 ms becomes 12.
        media.put(MediaStore.MediaColumns.DATE_ADDED, dateTime.time / 1000)
        media.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTime.time / 1000)
        if (extSdk29) {
            // RELATIVE_PATH gets a trailing separator, as in Movies/Telvotro/. IS_PENDING 1 keeps
            // the item pending until finalizeVideo clears it.
            media.put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirDest${File.separator}")
            media.put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            media.put(MediaStore.MediaColumns.DATA, videoFile?.absolutePath)
        }
        // insert can return null, and the !! turns that into a NullPointerException before any
        // descriptor is opened.
        val uriSavedVideo: Uri = context.contentResolver.insert(list, media)!!
        // Only the raw descriptor goes into OutputPreset; pfd is kept here, so that it is not closed
        // behind the writer's back, and closed by finalizeVideo.
        val pfd: ParcelFileDescriptor = context.contentResolver.openFileDescriptor(uriSavedVideo, "w")!!
        videoDescriptor = pfd
        val fd = pfd.fileDescriptor
        return OutputPreset(fd, uriSavedVideo)
    }

    fun getContext(): Context = context

    /**
     * Call this once writing has finished. It closes the video's descriptor; on Android 10 and
     * later it then reads the duration from the file and clears IS_PENDING so the video becomes
     * visible.
     */
    fun finalizeVideo(videoPreset: OutputPreset?) {
        // A null preset means no video was created, so nothing is closed or updated.
        if(videoPreset == null)
            return

        // The descriptor is closed first, which ends this helper's write handle before the file is
        // read back for metadata.
        videoDescriptor?.close()
        val uri = videoPreset!!.uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(getContext(),uri)
            val time: String = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            // The duration metadata is a decimal string of milliseconds, so "8250" becomes 8250L.
            // A missing value fails at the !! above.
            val timeInMillis: Long = java.lang.Long.parseLong(time)
            val media = ContentValues()
            media.put(MediaStore.MediaColumns.IS_PENDING,0)
            media.put(MediaStore.MediaColumns.DURATION, timeInMillis)
            // IS_PENDING 0 and the duration are written in one update, so the video becomes
            // visible with its duration already set.
            context.contentResolver.update(uri, media, null, null)
        }
    }

    fun savePhoto(fragment: Fragment, data: ByteArray) {
        if (!isStorageMounted) {
            Toast.makeText(context, "Error: Check Storage", Toast.LENGTH_SHORT).show()
            return
        }

        // The storage check and toast run on the caller's thread. The file work runs on IO and is
        // cancelled along with the fragment's lifecycle.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val extension = "jpg"
            val dateTime = Date()
            val displayName = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)
                .format(dateTime)
            var photoFile: File? = null
            var dirDest: String
            var volumeName: String
            val extSdk29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            if (extSdk29) {
                dirDest = Environment.DIRECTORY_PICTURES + File.separator + "Telvotro"
                volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY
            } else {
                volumeName = MediaStore.VOLUME_EXTERNAL
                var picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                makeDirectory(picturesDir)
                picturesDir = File(picturesDir, "Telvotro")
                makeDirectory(picturesDir)
                photoFile = File(picturesDir, "$displayName.$extension")
                photoFile.createNewFile()
                dirDest = picturesDir.path
            }
            val list: Uri = MediaStore.Images.Media.getContentUri(volumeName)
            val media = ContentValues()
            media.put(MediaStore.MediaColumns.DISPLAY_NAME, "$displayName.$extension")
            media.put(MediaStore.MediaColumns.MIME_TYPE, "image/$extension")
            media.put(MediaStore.MediaColumns.DATE_ADDED, dateTime.time / 1000)
            media.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTime.time / 1000)
            // SIZE is the byte count of data; for example, a 2048-byte buffer stores 2048.
            media.put(MediaStore.MediaColumns.SIZE, data.size)
            if (extSdk29) {
                media.put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirDest${File.separator}")
                media.put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                media.put(MediaStore.MediaColumns.DATA, photoFile?.absolutePath)
            }
            val uri: Uri = context.contentResolver.insert(list, media)!!
            // use closes the stream after the write. A null stream skips the write, but the
            // inserted row remains.
            context.contentResolver.openOutputStream(uri)?.use { it.write(data) }
            if (extSdk29) {
                // The same ContentValues object is reused, so this update rewrites every earlier
                // column along with IS_PENDING 0.
                media.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(uri, media, null, null)
            }
        }
    }
}

/*
 * Shows a long snackbar once a video is saved; its action opens the preset's URI as video/mp4
 * through an ACTION_VIEW intent. A null preset shows nothing.
 */
package app.ui

import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.telvotro.capsule360.R
import app.media.OutputPreset

object VideoViewer {

    fun showSavedSnackbar(fragment: Fragment, videoPreset: OutputPreset?) {
        if(videoPreset == null)
            return

        val uri = videoPreset!!.uri
        // requireView throws when the fragment has no view.
        Snackbar
            .make(fragment.requireView(), R.string.saved_to_video, Snackbar.LENGTH_LONG)
            .setAction(R.string.show) {
                val intentView: Intent = Intent(Intent.ACTION_VIEW)
                intentView.setDataAndType(uri, "video/mp4")
                fragment.startActivity(intentView)
            }
            .show()
    }
}

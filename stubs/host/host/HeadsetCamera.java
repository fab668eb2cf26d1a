// Stand-in for a camera wired to the phone's headset jack (a host shadow): plugged in, the phone sees a wired headset; each shutter tone the phone starts playing (an AudioTrack's play()) fires the camera once.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

/** Tests using it list it in their @Config shadows and call {@link #plugIn} once the app runs. */
@Implements(AudioTrack.class)
public class HeadsetCamera extends ShadowAudioTrack {
    /** Main-looper times the camera fired at: tones started together (one per track) are one shot. */
    public static final Set<Long> shots = new LinkedHashSet<>();

    public static void plugIn(Context context) {
        shots.clear();
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(manager).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
    }

    @Override
    @Implementation
    protected void play() {
        // Unlike the platform's play(), which only starts playback, this also records the current
        // uptime in shots before handing on to Robolectric's shadow.
        shots.add(SystemClock.uptimeMillis());
        super.play();
    }
}

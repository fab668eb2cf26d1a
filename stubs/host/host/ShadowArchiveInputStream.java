// Stand-in for the phone's process working directory "/" under the Nordic DFU library's ZIP reader (a host shadow): it resolves each entry name against the working directory, "/" on a phone but the project folder in this JVM, where every name would come out mangled; here names resolve against "/" as on a phone.
package host;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowArchiveInputStream {
    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        String canonical = new File("/", filename).getCanonicalPath();
        if (!canonical.startsWith(new File("/", intendedDir).getCanonicalPath())) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return canonical.substring(1);
    }
}

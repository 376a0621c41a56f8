package scanhub.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Host stand-in for libcore's open(2), which Robolectric's ShadowLinux opens "rw" for any flags
 * but O_RDONLY alone, so reading a missing file (O_RDONLY | O_CLOEXEC) creates it. As on Linux, an
 * open without O_CREAT of a file that does not exist fails with ENOENT; every other open is
 * Robolectric's.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowMissingFileLinux extends ShadowLinux {

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_CREAT) == 0 && !new File(path).exists()) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
        return super.open(path, flags, mode);
    }
}

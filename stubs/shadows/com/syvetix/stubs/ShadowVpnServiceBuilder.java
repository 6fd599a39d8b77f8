// Stand-in for the tun device, which Robolectric's host lacks (there, establish() gives null).
// A Robolectric shadow of VpnService.Builder, registered in robolectric.properties: establish()
// opens the file tunFile() read-write, so a run or test puts packets in as the device would and
// reads back what the app wrote.
package com.syvetix.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static File tunFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "tun");
    }

    /**
     * Ignores every Builder setting, unlike Android; always opens one file.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        return ParcelFileDescriptor.open(tunFile(),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}

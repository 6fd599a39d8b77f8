// Stand-in for Android's socket descriptors, which the JVM under Robolectric lacks:
// ParcelFileDescriptor.fromDatagramSocket calls DatagramSocket.getFileDescriptor$(), an
// Android-only method. This Robolectric shadow, registered in robolectric.properties, extends
// Robolectric's own and hands out the JDK socket's own descriptor.
package com.syvetix.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.net.DatagramSocket;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor realPfd;
    private int socketFd = -1;

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) {
        // The JDK keeps the descriptor in the DatagramChannel behind the socket.
        Object channel = ReflectionHelpers.getField(ReflectionHelpers.getField(socket, "delegate"), "dc");
        // Unlike Android's, this wrapper holds an empty FileDescriptor; only detachFd returns the
        // socket's descriptor.
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(new FileDescriptor());
        ShadowSocketParcelFileDescriptor shadow = Shadow.extract(pfd);
        shadow.socketFd = ReflectionHelpers.callInstanceMethod(channel, "getFDVal");
        return pfd;
    }

    @Implementation
    protected int detachFd() {
        if (socketFd < 0) return Shadow.directlyOn(realPfd, ParcelFileDescriptor.class, "detachFd");
        // The wrapper lets go of the socket's descriptor without closing it.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realPfd, "mGuard"), "close");
        return socketFd;
    }
}

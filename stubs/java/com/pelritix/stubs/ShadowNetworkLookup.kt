// Stand-in for the platform's per-network name lookup (libcore's InetAddress.getAllByNameOnNet),
// which Robolectric's android.net.Network lacks: Network.openConnection then resolves like the JVM.
package com.pelritix.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Robolectric's ShadowNetwork plus the lookups; list it in @Config(shadows = [...]). */
@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}

/*
 * Creates plain TCP sockets for code that takes a SocketFactory, resolving host names itself.
 * Host-name overloads run resolve and then connect; address overloads go straight to connect.
 */
package se.bellelin.bredoren.modules.display

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Plain socket factory that prefers IPv4 addresses when resolving host names,
 * falling back to the first resolved address if none is IPv4.
 * Connects time out after 5 seconds.
 */
object Ipv4SocketFactory : SocketFactory() {
    /**
     * Returns an unconnected socket, so the caller connects it and the timeout in connect does not
     * apply.
     */
    override fun createSocket(): Socket = Socket()
    override fun createSocket(host: String, port: Int): Socket =
        connect(resolve(host), port)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        connect(resolve(host), port, localHost, localPort)
    override fun createSocket(host: InetAddress, port: Int): Socket = connect(host, port)
    override fun createSocket(
        address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int,
    ): Socket = connect(address, port, localAddress, localPort)

    private fun resolve(host: String): InetAddress {
        val addresses = InetAddress.getAllByName(host)
        // If the name cannot be resolved, getAllByName throws before this fallback is reached.
        return addresses.firstOrNull { it is Inet4Address } ?: addresses.first()
    }

    private fun connect(
        address: InetAddress, port: Int,
        localAddress: InetAddress? = null, localPort: Int = 0,
    ): Socket = Socket().apply {
        // Binding must happen before connecting; local port 0 lets the system pick a port.
        if (localAddress != null) bind(InetSocketAddress(localAddress, localPort))
        connect(InetSocketAddress(address, port), 5000)
    }
}

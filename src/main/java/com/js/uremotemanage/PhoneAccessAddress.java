/*
 * Works out which http URLs a phone on the local network can open to reach the web server, from
 * the server's bind address and port. scan either checks the single bound address or walks all
 * usable interfaces, and builds each entry through address. Every case that finds no address
 * becomes an IOException whose message tells the user what to do. interfaces turns the JDK's
 * exception for a machine with no addressed interface into an empty list, which scan then reports
 * like any other missing network.
 */
package com.js.uremotemanage;

import com.js.uremoteweb.WebServerConfig;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Addresses at which a phone or tablet on the same network can reach the web server. */
final class PhoneAccessAddress {
    private static final Logger LOG = LoggerFactory.getLogger(PhoneAccessAddress.class);

    /** One reachable web server URL and the network it belongs to. toString() is the picker label. */
    record Address(URI url, String interfaceName) {
        @Override public String toString() {
            // Brackets are stripped so the label shows a bare IPv6 address, for example wlan0 —
            // 2001:db8::1.
            return interfaceName + " — " + url.getHost().replace("[", "").replace("]", "");
        }
    }

    private PhoneAccessAddress() { }

    /**
     * With a wildcard bind address, lists every address of each interface that is up and is not
     * loopback, virtual or point-to-point (a VPN tunnel is not the network the phone is on).
     * Link-local addresses are skipped: IPv6 ones need a scope a browser cannot take, and
     * IPv4 169.254 ones only appear when the network handed out no address. IPv4 comes first, so
     * the preselected entry is the one phones open most reliably. With a specific bind address
     * only that address is listed. Never returns an empty list: throws with a message for the user.
     */
    static List<Address> scan(WebServerConfig config) throws IOException {
        String bind = config.bindAddress() == null ? "" : config.bindAddress().trim().replace("[", "").replace("]", "");
        // getByName may resolve a host name, and a name that cannot be resolved throws
        // UnknownHostException, which is an IOException.
        InetAddress bound = bind.isEmpty() ? null : InetAddress.getByName(bind);
        List<Address> found = new ArrayList<>();
        if (bound != null && !bound.isAnyLocalAddress()) {
            if (bound.isLoopbackAddress())
                throw new IOException("The web server only listens on this computer (" + bind + "), so a phone or tablet cannot reach it. "
                        + "Start uRemoteManage with uremote.web.bind set to 0.0.0.0 or a network address.");
            // getByInetAddress returns null when no local interface carries the address.
            NetworkInterface nif = NetworkInterface.getByInetAddress(bound);
            if (nif == null || !nif.isUp())
                throw new IOException("The web server address " + bind + " is not on an active network. Connect this computer to that network, then click Refresh.");
            // Only the bound address can answer, so the list holds exactly that one entry.
            found.add(address(nif, bound, config.httpPort()));
            return found;
        }
        for (NetworkInterface nif : interfaces()) {
            if (!nif.isUp() || nif.isLoopback() || nif.isVirtual() || nif.isPointToPoint()) continue;
            for (InetAddress ip : nif.inetAddresses().toList())
                if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) found.add(address(nif, ip, config.httpPort()));
        }
        if (found.isEmpty())
            throw new IOException("This computer is not connected to a network a phone or tablet can use. Connect it to Wi-Fi or Ethernet, then click Refresh.");
        // false sorts before true, so hosts without a bracket, which are IPv4, come first. The
        // sort is stable, so interface order is kept within each family.
        found.sort(Comparator.comparing(a -> a.url().getHost().startsWith("[")));
        return found;
    }

    /**
     * The JDK throws instead of returning an empty list when no interface has an address (only a
     * loopback that is down, as in a fresh network namespace). That is the same as no network.
     */
    private static List<NetworkInterface> interfaces() {
        try {
            return NetworkInterface.networkInterfaces().toList();
        } catch (SocketException ex) {
            LOG.debug("No network interfaces", ex);
            return List.of();
        }
    }

    /**
     * The URL is http://host:port/; the URI adds brackets around IPv6. The %scope is dropped and
     * the first run of zero groups shortened to ::, so the address stays short enough to type.
     */
    private static Address address(NetworkInterface nif, InetAddress ip, int port) throws IOException {
        String host = ip.getHostAddress();
        // Example: 2001:db8:0:0:0:0:0:1%eth0 loses %eth0, then the run of five zero groups becomes
        // ::, giving 2001:db8::1. A leading run turns 0:0:0:0:0:0:0:1 into ::1, and a single zero
        // group is left as it is.
        if (ip instanceof Inet6Address) host = host.replaceFirst("%.*", "").replaceFirst("(^|:)(0(:|$)){2,}", "::");
        // Falls back to the short system name, such as eth0, when the display name is missing or
        // blank.
        String name = nif.getDisplayName() == null || nif.getDisplayName().isBlank() ? nif.getName() : nif.getDisplayName();
        try {
            return new Address(new URI("http", null, host, port, "/", null, null), name);
        } catch (URISyntaxException ex) {
            throw new IOException("Could not build the address for " + host + ".", ex);
        }
    }
}

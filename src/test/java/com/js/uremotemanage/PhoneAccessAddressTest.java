package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.*;

import com.js.uremoteweb.WebServerConfig;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class PhoneAccessAddressTest {

    @Test void scanListsReachableUrlsOrSaysWhatToDo() throws Exception {
        List<PhoneAccessAddress.Address> found;
        try {
            found = PhoneAccessAddress.scan(new WebServerConfig("0.0.0.0", 8123));
        } catch (IOException ex) {
            // A machine with no usable interface ends the test here; the message itself is the
            // check.
            assertTrue(ex.getMessage().contains("Wi-Fi or Ethernet"), ex.getMessage());
            return;
        }
        assertFalse(found.isEmpty());
        for (PhoneAccessAddress.Address a : found) {
            URI url = a.url();
            assertEquals("http", url.getScheme());
            assertEquals(8123, url.getPort());
            assertEquals("/", url.getPath());
            String host = url.getHost();
            // Loopback hosts, zone-scoped hosts (with a % suffix) and link-local IPv6 hosts
            // starting [fe80 must never be offered.
            assertFalse(host.startsWith("127.") || host.contains("%") || host.startsWith("[fe80"), host);
            assertEquals(host.contains(":"), host.startsWith("[") && host.endsWith("]"), host);
            // Bound to that one address, only it is offered.
            assertEquals(List.of(url), PhoneAccessAddress.scan(new WebServerConfig(host, 8123)).stream().map(PhoneAccessAddress.Address::url).toList());
        }
    }

    @Test void loopbackBindIsRefused() {
        for (String bind : List.of("127.0.0.1", "[::1]"))
            assertTrue(assertThrows(IOException.class, () -> PhoneAccessAddress.scan(new WebServerConfig(bind, 8080)))
                    .getMessage().contains("cannot reach"));
    }
}

package com.js.uremotemanage;

import com.js.uremoteweb.WebServerConfig;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/** SKELETON */
final class PhoneAccessAddress {
    record Address(URI url, String interfaceName) { }
    static List<Address> scan(WebServerConfig config) throws IOException { throw new IOException("TODO"); }
}

/*
 * Holds the web server's bind address and HTTP port, read from system properties that default to
 * all IPv4 interfaces and port 8080.
 */
package com.js.uremoteweb;

/** Address and port of the built-in web server. */
public record WebServerConfig(String bindAddress, int httpPort) {
    public static WebServerConfig fromSystemProperties() {
        return new WebServerConfig(System.getProperty("uremote.web.bind", "0.0.0.0"),
                Integer.parseInt(System.getProperty("uremote.web.port", "8080")));
    }
}

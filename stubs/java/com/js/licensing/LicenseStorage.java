package com.js.licensing;

import java.io.IOException;
import java.util.Optional;

/** SKELETON */
public interface LicenseStorage {
    Optional<String> load() throws IOException;
    void save(String token) throws IOException;
}

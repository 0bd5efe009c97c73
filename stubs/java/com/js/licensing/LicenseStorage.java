package com.js.licensing;

import java.io.IOException;
import java.util.Optional;

/** Replacement for the maker's licensing library: where the licence key is kept. */
public interface LicenseStorage {
    /** Empty when no key is saved. */
    Optional<String> load() throws IOException;
    void save(String token) throws IOException;
}

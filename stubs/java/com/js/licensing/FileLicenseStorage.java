package com.js.licensing;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** SKELETON */
public final class FileLicenseStorage implements LicenseStorage {
    public FileLicenseStorage(Path path) { }
    @Override public Optional<String> load() throws IOException { return Optional.empty(); }
    @Override public void save(String token) throws IOException { }
}

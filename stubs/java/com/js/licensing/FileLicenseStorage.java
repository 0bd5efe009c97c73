package com.js.licensing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Replacement for the maker's licensing library: the key as text in one file. */
public final class FileLicenseStorage implements LicenseStorage {
    private final Path path;

    public FileLicenseStorage(Path path) { this.path = Objects.requireNonNull(path).toAbsolutePath(); }

    /** Surrounding whitespace is dropped; a missing or blank file gives empty. */
    @Override public Optional<String> load() throws IOException {
        if (!Files.exists(path)) return Optional.empty();
        return Optional.of(Files.readString(path).strip()).filter(token -> !token.isEmpty());
    }

    /** Creates the missing folders, then replaces the file. */
    @Override public void save(String token) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, token);
    }
}

package com.js.licensing;

/** Replacement for the maker's licensing library: the kind of entitlement a licence grants. */
public enum LicenseType { BETA, DEVELOPMENT, STANDARD }

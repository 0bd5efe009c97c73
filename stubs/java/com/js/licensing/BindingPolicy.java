package com.js.licensing;

/** Replacement for the maker's licensing library: which licences may pass without a machine code. */
public enum BindingPolicy {
    /** DEVELOPMENT and BETA licences may be unbound; every other type must name a machine. */
    ALLOW_UNBOUND_DEVELOPMENT_AND_BETA;

    boolean allowsUnbound(LicenseType type) {
        return type == LicenseType.DEVELOPMENT || type == LicenseType.BETA;
    }
}

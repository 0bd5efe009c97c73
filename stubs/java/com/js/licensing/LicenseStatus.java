package com.js.licensing;

/** Replacement for the maker's licensing library: the outcome of a licence check. */
public enum LicenseStatus {
    VALID, NOT_FOUND, INVALID, INVALID_SIGNATURE, WRONG_PRODUCT, EXPIRED, NOT_YET_VALID,
    MACHINE_MISMATCH, MACHINE_BINDING_REQUIRED, WRONG_LICENSE_TYPE, STORAGE_ERROR
}

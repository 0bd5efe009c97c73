package com.js.licensing;

/** SKELETON */
public enum LicenseStatus { VALID, NOT_FOUND, INVALID, EXPIRED, NOT_YET_VALID, WRONG_LICENSE_TYPE, STORAGE_ERROR }

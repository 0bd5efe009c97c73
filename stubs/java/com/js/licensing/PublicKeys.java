package com.js.licensing;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

/** SKELETON */
public final class PublicKeys {
    public static PublicKey fromPem(String pem) throws GeneralSecurityException { throw new GeneralSecurityException("TODO"); }
}

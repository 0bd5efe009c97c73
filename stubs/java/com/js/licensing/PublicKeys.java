package com.js.licensing;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Replacement for the maker's licensing library: reads the verification key. */
public final class PublicKeys {
    private PublicKeys() { }

    /** Reads a "BEGIN PUBLIC KEY" PEM block (X.509 SubjectPublicKeyInfo) holding an EC or Ed25519 key. */
    public static PublicKey fromPem(String pem) throws GeneralSecurityException {
        if (pem == null || !pem.contains("-----BEGIN PUBLIC KEY-----")) throw new InvalidKeySpecException("Not a PEM public key");
        X509EncodedKeySpec spec;
        try {
            spec = new X509EncodedKeySpec(Base64.getDecoder().decode(pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----|\\s", "")));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("PEM body is not Base64", e);
        }
        try {
            return KeyFactory.getInstance("EC").generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("Ed25519").generatePublic(spec);
        }
    }
}

package com.js.uremotemanage;

import java.awt.Image;
import java.net.URI;

/** SKELETON */
final class QrCodeImage {
    static Image create(URI uri) throws Exception { throw new Exception("TODO"); }
}

package com.js.uremote.device;

/** Part a uTrack plays in a synchronised group. */
public enum SyncRole { MASTER, SLAVE }

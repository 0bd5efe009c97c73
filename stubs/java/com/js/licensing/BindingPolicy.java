package com.js.licensing;

/** SKELETON */
public enum BindingPolicy { ALLOW_UNBOUND_DEVELOPMENT_AND_BETA }

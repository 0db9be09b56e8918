package com.google.firebase.t;

public final class e {
    // Returns null when the referenced class is missing at runtime.
    public static String a() {
        try {
            return i.d.h.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}

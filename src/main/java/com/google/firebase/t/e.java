package com.google.firebase.t;

public final class e {
    // Returns null when the referenced class is missing at runtime.
    public static String a() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}

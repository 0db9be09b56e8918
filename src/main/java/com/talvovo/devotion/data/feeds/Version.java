/*
 * Gson model for one bible version inside a Language, with fields mapped by the serialized names
 * below.
 */
package com.talvovo.devotion.data.feeds;

import androidx.annotation.Keep;

/**
 * A known version in a given language
 */
public class Version {
    @com.google.gson.annotations.SerializedName("id")
    public String id;
    @com.google.gson.annotations.SerializedName("bgCode")
    public String bgCode;
    @com.google.gson.annotations.SerializedName("code")
    public String code;
    @com.google.gson.annotations.SerializedName("version")
    public String version;
    @com.google.gson.annotations.SerializedName("title")
    public String title;
    /**
     * Languages.get removes every version whose enabled flag is false before returning a feed's
     * languages.
     */
    @com.google.gson.annotations.SerializedName("enabled")
    @Keep
    public boolean enabled;
}

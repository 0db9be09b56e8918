/*
 * Gson model for one language entry in a feed's JSON asset; Languages.get drops it when enabled is
 * false and also builds entries of this type from offline bibles.
 */
package com.talvovo.devotion.data.feeds;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Locale;

/*
A specific language information
 */
@Keep
public class Language {
    @com.google.gson.annotations.SerializedName("code")
    @Keep
    public String code;
    @com.google.gson.annotations.SerializedName("enabled")
    @Keep
    public boolean enabled;
    @com.google.gson.annotations.SerializedName("id")
    @Keep
    public String id;
    @com.google.gson.annotations.SerializedName("name")
    @Keep
    public String name;
    @com.google.gson.annotations.SerializedName("rtl")
    @Keep
    public boolean rtl;
    @com.google.gson.annotations.SerializedName("title")
    @Keep
    public String title;
    /**
     * Languages.get removes versions whose enabled is false and may insert offline versions at
     * index 0.
     */
    @com.google.gson.annotations.SerializedName("versions")
    @Keep
    public List<Version> versions;

    /**
     * Locale.ENGLISH keeps the output the same on any device locale; enabled and versions are not
     * printed.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "rtl:%b id:%s, code:%s name:%s title:%s", rtl, id,
                code, name, title);
    }
}

package com.talvovo.devotion.data.feeds;

import androidx.annotation.Keep;

/**
 * A known version in a given language
 */
public class Version {
    @h.b.c.x.c("id")
    public String id;
    @h.b.c.x.c("bgCode")
    public String bgCode;
    @h.b.c.x.c("code")
    public String code;
    @h.b.c.x.c("version")
    public String version;
    @h.b.c.x.c("title")
    public String title;
    @h.b.c.x.c("enabled")
    @Keep
    public boolean enabled;
}

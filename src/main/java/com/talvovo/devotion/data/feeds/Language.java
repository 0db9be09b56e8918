package com.talvovo.devotion.data.feeds;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Locale;

/*
A specific language information
 */
@Keep
public class Language {
    @h.b.c.x.c("code")
    @Keep
    public String code;
    @h.b.c.x.c("enabled")
    @Keep
    public boolean enabled;
    @h.b.c.x.c("id")
    @Keep
    public String id;
    @h.b.c.x.c("name")
    @Keep
    public String name;
    @h.b.c.x.c("rtl")
    @Keep
    public boolean rtl;
    @h.b.c.x.c("title")
    @Keep
    public String title;
    @h.b.c.x.c("versions")
    @Keep
    public List<Version> versions;

    /**
     * A fixed locale keeps this output the same on every device.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "rtl:%b id:%s, code:%s name:%s title:%s", rtl, id,
                code, name, title);
    }
}

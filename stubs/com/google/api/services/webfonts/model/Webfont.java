// Stand-in for the Google Fonts API model (google-api-services-webfonts v1) Webfont: one font family of the
// webfonts list, parsed and written by google-http-client's JSON factories through its @Key fields.
package com.google.api.services.webfonts.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.List;
import java.util.Map;

/**
 * The generated library model also overrides set and clone to return Webfont; this stub does not,
 * so those calls return GenericJson here.
 */
public final class Webfont extends GenericJson {
    @Key private String category;
    @Key private String family;
    @Key private Map<String, String> files;
    @Key private String kind;
    @Key private DateTime lastModified;
    @Key private List<String> subsets;
    @Key private List<String> variants;
    @Key private String version;

    public String getCategory() { return category; }
    public Webfont setCategory(String category) { this.category = category; return this; }

    public String getFamily() { return family; }
    public Webfont setFamily(String family) { this.family = family; return this; }

    /** Variant name ("regular", "italic", "700" ...) to file URL. */
    public Map<String, String> getFiles() { return files; }
    public Webfont setFiles(Map<String, String> files) { this.files = files; return this; }

    public String getKind() { return kind; }
    public Webfont setKind(String kind) { this.kind = kind; return this; }

    public DateTime getLastModified() { return lastModified; }
    public Webfont setLastModified(DateTime lastModified) { this.lastModified = lastModified; return this; }

    public List<String> getSubsets() { return subsets; }
    public Webfont setSubsets(List<String> subsets) { this.subsets = subsets; return this; }

    public List<String> getVariants() { return variants; }
    public Webfont setVariants(List<String> variants) { this.variants = variants; return this; }

    public String getVersion() { return version; }
    public Webfont setVersion(String version) { this.version = version; return this; }
}

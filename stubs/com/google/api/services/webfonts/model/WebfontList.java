// Stand-in for the Google Fonts API model (google-api-services-webfonts v1) WebfontList: the response of
// GET webfonts/v1/webfonts, parsed by google-http-client's JSON factories through its @Key fields.
package com.google.api.services.webfonts.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class WebfontList extends GenericJson {
    @Key private List<Webfont> items;
    @Key private String kind;

    public List<Webfont> getItems() { return items; }
}

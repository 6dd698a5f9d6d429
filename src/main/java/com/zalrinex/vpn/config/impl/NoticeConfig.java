/*
 * Holds notice settings read from a JSON object. parse replaces each field with the key's value
 * when the key is present and otherwise keeps the field's current value. On a new object that
 * value is the default set at the field; calling parse again keeps the earlier values for any
 * missing key. The getters report the fields as they are, and toJson returns null.
 */
package com.zalrinex.vpn.config.impl;

import org.json.JSONObject;

import com.zalrinex.vpn.config.api.ConnectionSettings;

import obnerel.li.util.JsonUtils;

/**
 * The notice from the web API; each key left out of the JSON keeps the default set here, so an
 * empty notice is not shown.
 */
public class NoticeConfig implements ConnectionSettings {
    private String title = "";
    private String content = "";
    private int version = 0;
    private int buttonType = 1;
    private String link = "";
    private boolean forceExit = false;
    private boolean show = false;

    @Override
    public void parse(JSONObject json) {
        // Null input changes nothing.
        if (json != null) {
            this.title = JsonUtils.getValue(json, "title", this.title);
            this.content = JsonUtils.getValue(json, "content", this.content);
            // getValue receives the current value as its default and the result is unboxed; e.g.
            // {"version":3} sets 3, while no version key keeps 0.
            this.version = JsonUtils.getValue(json, "version", this.version).intValue();
            // A notice without button_type keeps 1.
            this.buttonType = JsonUtils.getValue(json, "button_type", this.buttonType).intValue();
            this.link = JsonUtils.getValue(json, "link", this.link);
            // Booleans follow the same pattern: {"force_exit":true} sets it, and a missing key
            // keeps false.
            this.forceExit = JsonUtils.getValue(json, "force_exit", this.forceExit).booleanValue();
            this.show = JsonUtils.getValue(json, "show", this.show).booleanValue();
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Reports the title.
     */
    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Reports the HTML content.
     */
    @Override
    public String getContent() {
        return this.content;
    }

    @Override
    public int getVersion() {
        // Reports the notice version.
        return this.version;
    }

    @Override
    public int getButtonType() {
        // Reports button_type: 1 shows only the OK button.
        return this.buttonType;
    }

    @Override
    public String getLink() {
        // Reports the link: "package:<name>" for a store page, or an http link.
        return this.link;
    }

    @Override
    public boolean isForceExit() {
        // Reports force_exit.
        return this.forceExit;
    }

    @Override
    public boolean isShown() {
        // Reports show.
        return this.show;
    }
}

package com.melbevio.xpressentry.util;

/**
 * One fingerprints row: the template of a user's print, its template type and the raw data. Ids
 * are kept as text, as the callers pass them.
 */
public class UserPrint {
    private String id;
    private String user_id;
    private String template;
    private String template_type;
    private String raw_data;

    public UserPrint(String id, String user_id, String template, String template_type, String raw_data) {
        this.id = id;
        this.user_id = user_id;
        this.template = template;
        this.template_type = template_type;
        this.raw_data = raw_data;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getTemplate() {
        return template;
    }

    public String getTemplate_type() {
        return template_type;
    }

    public String getRaw_data() {
        return raw_data;
    }
}

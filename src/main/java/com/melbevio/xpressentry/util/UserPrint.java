package com.melbevio.xpressentry.util;

/**
 * One row of the fingerprints table: the template is the Base64 text of the template bytes and
 * template_type its kind ("1" for the fingerprint templates enrolled here).
 */
public class UserPrint {
    private final String id;
    private final String user_id;
    private final String template;
    private final String template_type;
    private final String raw_data;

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

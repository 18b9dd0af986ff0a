/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: one template with its format.
 */
package com.morpho.morphosmart.sdk;

public class Template {

    private TemplateType templateType;
    private byte[] data;

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}

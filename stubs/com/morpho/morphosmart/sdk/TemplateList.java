/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: a list of templates filled by a capture or passed to a match.
 */
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class TemplateList {

    private final List<Template> templates = new ArrayList<>();

    public void putTemplate(Template template) {
        templates.add(template);
    }

    public Template getTemplate(int index) {
        return templates.get(index);
    }
}

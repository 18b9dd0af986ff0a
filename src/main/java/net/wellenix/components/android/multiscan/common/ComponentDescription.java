/*
 * Pairs a component class implementing IMultiReaderComponent with its serializable configuration,
 * so a component can be named and configured without creating an instance.
 */
package net.wellenix.components.android.multiscan.common;

import java.io.Serializable;

public class ComponentDescription {
    public final Class <? extends IMultiReaderComponent> component;
    public final Serializable config;

    public ComponentDescription(Class <? extends IMultiReaderComponent> component, Serializable config) {
        this.component = component;
        this.config = config;
    }
}

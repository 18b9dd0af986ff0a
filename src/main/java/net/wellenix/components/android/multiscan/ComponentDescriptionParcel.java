/*
 * Packs an IMultiReaderComponent class into a Parcel as its binary class name plus an optional
 * Serializable config, and rebuilds a live component from that on the receiving side. The public
 * constructor captures the class. writeToParcel and the CREATOR-driven private constructor write
 * and read the same three-step layout. newComponentInstance later resolves the stored name by
 * reflection and calls a matching public constructor with a Context.
 */
package net.wellenix.components.android.multiscan;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.wellenix.components.android.multiscan.common.IMultiReaderComponent;
import net.wellenix.components.android.multiscan.common.MultiReaderComponentException;

/**
 * Carries a component class by binary name, plus an optional serializable config, inside an
 * Intent. This lets the scan activity create the component on its own side.
 */
public class ComponentDescriptionParcel implements Parcelable {
    /**
     * Classes with no canonical name, such as anonymous or local classes, are rejected here.
     * getName is stored rather than the canonical name because Class.forName needs the binary
     * form, for example Outer$Inner for a nested class.
     */
    ComponentDescriptionParcel(Class<? extends IMultiReaderComponent> componentClass, Serializable config) {
        final String canonicalName = componentClass.getCanonicalName();
        if (canonicalName == null) {
            throw new RuntimeException("Bad component instance.");
        }
        _componentName = componentClass.getName();
        _config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_componentName);
        // The int flag tells the reader whether a serializable object follows; the private
        // constructor must read string, flag and optional object in exactly this order.
        if (_config != null) {
            dest.writeInt(1);
            dest.writeSerializable(_config);
        }
        else {
            dest.writeInt(0);
        }
    }

    public static final Creator<ComponentDescriptionParcel> CREATOR
            = new Creator<ComponentDescriptionParcel>() {
        public ComponentDescriptionParcel createFromParcel(Parcel in) {
            return new ComponentDescriptionParcel(in);
        }

        public ComponentDescriptionParcel[] newArray(int size) {
            return new ComponentDescriptionParcel[size];
        }
    };

    private ComponentDescriptionParcel(Parcel in) {
        String component_name = in.readString();
        if (component_name == null) {
            throw new RuntimeException("Component name is empty.");
        }

        _componentName = component_name;

        if (in.readInt() == 1) {
            _config = in.readSerializable();
        }
        else {
            _config = null;
        }
    }

    /**
     * getConstructor matches the config's exact runtime class, so a component must declare a
     * public constructor taking Context and that same class; with no config the Context-only
     * constructor is used.
     */
    IMultiReaderComponent newComponentInstance(Context ctx)
            throws MultiReaderComponentException
    {
        try {
            Class<?> clazz = Class.forName(_componentName);

            if (_config != null) {
                Constructor<?> c = clazz.getConstructor(Context.class, _config.getClass());
                return (IMultiReaderComponent) c.newInstance(ctx, _config);
            }

            Constructor<?> c = clazz.getConstructor(Context.class);
            return (IMultiReaderComponent) c.newInstance(ctx);

        } catch (InvocationTargetException iex) {

            // Unwraps exceptions thrown inside the component's constructor, so a
            // MultiReaderComponentException reaches the caller unchanged and any other exception
            // is wrapped by its real cause.
            Throwable target_exception = iex.getTargetException();

            if (target_exception instanceof MultiReaderComponentException) {
                throw (MultiReaderComponentException) target_exception;
            }

            if (target_exception != null) {
                throw new MultiReaderComponentException(target_exception);
            }
            else {
                throw new MultiReaderComponentException(iex);
            }

        } catch (Exception ex) {
            // Lookup and cast failures, such as an unknown class, a missing constructor or a class
            // that is not an IMultiReaderComponent, are wrapped the same way.
            throw new MultiReaderComponentException(ex);
        }
    }

    private final String _componentName;
    private final Serializable _config;
}

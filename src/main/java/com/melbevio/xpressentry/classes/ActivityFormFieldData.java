/*
 * Mutable holder for one form field: the prompt view and data view on screen, plus the field's
 * settings. fieldType is meant to hold one of the TYPE_ codes and validationType one of the
 * VALIDATION_ codes.
 */
package com.melbevio.xpressentry.classes;

import android.view.View;
import android.widget.TextView;

public class ActivityFormFieldData {
    public TextView tvPrompt;
    public View vData;
    public int id;
    public int fieldType;
    public boolean required;
    public String prompt;
    public String name;
    public int validationType;
    public String validationSuccessValue;
    public boolean supportBTDevice;


    /**
     * Codes 0 to 6 for fieldType; the class itself does not reject other values.
     */
    public final static int TYPE_BOOLEAN                    = 0;
    public final static int TYPE_STRING                     = 1;
    public final static int TYPE_INTEGER                    = 2;
    public final static int TYPE_DOUBLE                     = 3;
    public final static int TYPE_RADIOBUTTON                = 4;
    public final static int TYPE_DENY_BUTTON                = 5;
    public final static int TYPE_DISPLAY_TEXT               = 6;


    /**
     * Codes 0 to 6 for validationType, also unchecked here.
     */
    public final static int VALIDATION_NONE                 = 0;
    public final static int VALIDATION_EQUALS               = 1;
    public final static int VALIDATION_GREATER              = 2;
    public final static int VALIDATION_GREATER_OR_EQUAL     = 3;
    public final static int VALIDATION_LESSER               = 4;
    public final static int VALIDATION_LESSER_OR_EQUAL      = 5;
    public final static int VALIDATION_RANGE                = 6;

}

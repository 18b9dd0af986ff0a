/*
 * Stand-in for the native licence parser engine (libIDScanNetParserNative) behind DLParser's native
 * methods: a vendor library that cannot be had here. Robolectric runs these methods in place of the
 * natives (registered in robolectric.properties); its interceptor turns System.loadLibrary into a
 * no-op. The stand-in never accepts a licence, so it parses nothing: a parse gives a result whose
 * fields are empty, as the engine's are when nothing was read, with the licence error in it.
 */
package net.wellenix.parsers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EnumSet;

@Implements(value = DLParser.class, isInAndroidSdk = false)
public class ShadowDLParser {
    private static final String LICENSE_ERROR = "License is not valid.";

    @Implementation
    protected void LoadLicense(String licenseKey) {
        throw new IllegalArgumentException(LICENSE_ERROR);
    }

    @Implementation
    protected void Parse(String data, BarcodeParameters barcodeParameters, EnumSet validationStrictnessLevels,
            ParserResult parserResult) {
        for (Field f : IdentityCardPresenter.class.getDeclaredFields()) {
            try {
                if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && f.get(parserResult.IdentityCardPresenter) == null) {
                    f.set(parserResult.IdentityCardPresenter, "");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        ValidationError error = new ValidationError();
        error.Description = LICENSE_ERROR;
        parserResult.ValidationErrors.add(error);
        parserResult.Status = LICENSE_ERROR;
    }
}

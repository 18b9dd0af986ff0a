package com.example.uartdemo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class with the UART demo's own manifest and resource table (target/uartdemo.ap_, described by
 * com/example/uartdemo/test_config.properties, which build/android-resources.sh writes) instead of the app's.
 */
public class UartDemoTestRunner extends RobolectricTestRunner {

    public UartDemoTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = UartDemoTestRunner.class.getResourceAsStream("test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}

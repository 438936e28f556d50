package com.dornevex.stubserver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner with one stand-in shop server for the JVM. The app is pointed at it
 * (api.url) before its Application starts, and tests share it: its package is kept out of the
 * sandbox's class loader.
 */
public class ShopTestRunner extends RobolectricTestRunner {
    /**
     * One server for the whole JVM, started when the runner class loads.
     */
    public static final ShopServer SERVER = ShopServer.start();

    static {
        // Set in the static initializer so the Application finds it before any test starts.
        System.setProperty("api.url", SERVER.baseUrl());
    }

    public ShopTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without this, each sandbox would load its own ShopServer, and tests would not see this
        // SERVER.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.dornevex.stubserver")
                .build();
    }
}

/*
 * Extends Robolectric's runner so that org.apache.http and the stub server's classes are loaded by
 * the ordinary class loader instead of being instrumented in each sandbox. It also starts the stub
 * server when a test class is set up.
 */
package hk.obvotix.gamway;

import hk.obvotix.stubserver.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the device's org.apache.http.legacy library: Apache HttpClient comes from the
 * class path, not from android-all's old copies. Starts the stub server once for the whole run.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// Runs in the constructor, before any test of the class starts loading feeds.
		StubServer.startProcess();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("hk.obvotix.stubserver")
				.build();
	}
}

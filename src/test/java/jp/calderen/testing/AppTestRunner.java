package jp.calderen.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import webservice.StubServer;

/**
 * The runner of every Robolectric test here. android-all (SDK 35) still carries some legacy
 * org.apache.http classes, which would mix with httpclient 4.5.14 in the sandbox: the ordinary class
 * loader keeps the whole package. The web-service stand-in stays outside too, so that one server on :443
 * serves every sandbox; it is started here.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		// JUnit makes one runner per test class, so this call comes once for each class.
		super(testClass);
		StubServer.startOnce();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Built on the default configuration, so these two packages are only added to what the
		// sandbox leaves to the ordinary loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("webservice.")
				.build();
	}

	/** A test that made the stand-in fail (StubServer.failWith) leaves it answering again for the next one. */
	@Override
	protected void finallyAfterTest(FrameworkMethod method) {
		// failWith is static in a class the sandbox does not reload, so a 503 set by one test
		// would otherwise reach the next.
		StubServer.failWith = 0;
		super.finallyAfterTest(method);
	}
}

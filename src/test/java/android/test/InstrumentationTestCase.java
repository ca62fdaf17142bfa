// Stand-in for android.test.InstrumentationTestCase: the device's instrumentation runner is the
// host of the real class, and the only served jar of it throws "Stub!". Here it is a plain JUnit 3 case.
package android.test;

/**
 * Subclasses run as plain JUnit 3 tests on the host JVM, without any device instrumentation.
 */
public abstract class InstrumentationTestCase extends junit.framework.TestCase {
}

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method inside MicroEmulator: the MIDlet is started from target/classes by the
 * emulator's own class loader, and the test class is loaded again by that loader, so that the test
 * reads and drives the game's classes as the running MIDlet has them.
 */
public final class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // The method's Jad lines, or none, become the MIDlet's descriptor attributes.
                Jad jad = method.getAnnotation(Jad.class);
                // The method is run by name inside the emulator. The instance JUnit made is never
                // used.
                Emulator.run(getTestClass().getName(), method.getName(), jad == null ? new String[0] : jad.value());
            }
        };
    }
}

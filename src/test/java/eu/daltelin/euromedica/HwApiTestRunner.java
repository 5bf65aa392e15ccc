/*
 * Adds two things to the Robolectric runner: a class loader rule and a one-time server start.
 * Tests start the local Python HTTP server in the constructor, which does nothing if a start
 * already happened in this JVM. It then waits until port 8181 accepts connections, and
 * initialization fails if the process exits or the port stays closed.
 */
package eu.daltelin.euromedica;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the tests under Robolectric with the real httpclient (not android-all's old copy) and
 * starts the API stand-in, stubs/hwapi_server.py, once for the whole run; it ends with the JVM.
 */
public class HwApiTestRunner extends RobolectricTestRunner {

    public static final File LOG = new File("target/hwapi-server.log");
    public static final File STORE = new File("target/hwapi-uploads");
    /**
     * Set by the first start, so runners created for later test classes reuse the same process.
     */
    private static Process server;

    public HwApiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startServer();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The runner class is kept out of Robolectric's instrumented loader, so its static server
        // field is shared rather than reloaded in each sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(HwApiTestRunner.class.getName())
                .build();
    }

    private static synchronized void startServer() throws InitializationError {
        if (server != null) {
            return;
        }
        try {
            server = new ProcessBuilder("python3", "stubs/hwapi_server.py", "--store", STORE.getPath())
                    .redirectErrorStream(true).redirectOutput(LOG).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls up to 100 times at 100 ms, about 10 seconds in all. A process that exits ends
            // the loop early and falls through to the error below.
            for (int i = 0; i < 100 && server.isAlive(); i++) {
                try (Socket socket = new Socket("127.0.0.1", 8181)) {
                    return;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new InitializationError(e);
        }
        throw new InitializationError("the API stand-in did not start, see " + LOG);
    }
}

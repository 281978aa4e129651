package com.melrebex.broker;

import static org.junit.Assert.fail;

import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.lang.FilteredException;
import com.melrebex.broker.model.Model;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: a broker module XML loaded as the agent loads its module.xml, and JVMs started as a user starts them.
 */
public final class TestSupport {

	public static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Surefire's property comes first, because under Surefire java.class.path may hold only its
	 * booter jar.
	 */
	public static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

	/**
	 * Renders the module XML (a resource beside owner) with FreeMarker on the model and digests it.
	 *
	 * @return the objects of the module, in document order
	 */
	public static List<?> loadModule(Class<?> owner, String resource, Map<String, ?> model) throws Exception {
		// The resource name is resolved against owner's package unless it starts with '/'.
		try (InputStream in = owner.getResourceAsStream(resource)) {
			String xml = FreemarkerTemplateProcessor.getProcessor().make(in, "UTF-8").convert(model);
			// iterate returns an array, and its first element is the module's object list.
			return (List<?>) XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(xml, false), Object.class)[0];
		}
	}

	/** Registers the model package's XML codec (once), as the broker registers it at its start. */
	public static void loadModels() {
		try {
			// The FilteredException raised by a second registration is swallowed, so any number of
			// test classes can call this.
			Model.load(null);
		} catch (FilteredException registeredBefore) {
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed before returning so the
		// caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** java with the test classpath and the arguments; output and errors together */
	public static ProcessBuilder java(String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", CP));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so out.txt carries both.
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/**
	 * Runs java in dir to its end (60 s at most).
	 *
	 * @return its exit code; its output is in dir/out.txt
	 */
	public static int run(File dir, String... args) throws Exception {
		// Each run overwrites dir/out.txt.
		Process p = java(args).directory(dir).redirectOutput(new File(dir, "out.txt")).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			// The process is killed and awaited before fail, so it does not outlive the test and
			// out.txt is complete.
			p.destroyForcibly().waitFor();
			fail("no end in 60 s: " + Arrays.toString(args) + "\n" + output(dir));
		}
		return p.exitValue();
	}

	public static String output(File dir) throws IOException {
		return new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
	}
}

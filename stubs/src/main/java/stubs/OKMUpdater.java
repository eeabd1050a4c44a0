/*
 * Stand-in for the maker's OKMUpdater.jar, which can't be had here: only its --start and --stop of
 * the Tomcat whose home is the working directory (--no-service is accepted; there is no service to
 * use here). --start launches the Tomcat + IxraVan stand-in (IxraVan.java) as a background JVM
 * logging to logs/ixravan.log; --stop ends it and returns once it is gone.
 */
package stubs;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class OKMUpdater {

	public static void main(String[] args) throws Exception {
		Path pidFile = Path.of("logs/tomcat.pid");
		if (List.of(args).contains("--start")) {
			Files.createDirectories(pidFile.getParent());
			String jar = new File(OKMUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Process tomcat = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", jar, IxraVan.class.getName())
					.redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("logs/ixravan.log"))).start();
			Files.writeString(pidFile, String.valueOf(tomcat.pid()));
			System.out.println("Tomcat started (pid " + tomcat.pid() + ")");
		} else if (List.of(args).contains("--stop")) {
			if (Files.isRegularFile(pidFile)) {
				ProcessHandle.of(Long.parseLong(Files.readString(pidFile).trim())).ifPresent(tomcat -> {
					tomcat.destroy();
					tomcat.onExit().join();
				});
				Files.delete(pidFile);
			}
			System.out.println("Tomcat stopped");
		} else {
			System.err.println("Usage: OKMUpdater.jar --start|--stop [--no-service]");
			System.exit(2);
		}
	}
}

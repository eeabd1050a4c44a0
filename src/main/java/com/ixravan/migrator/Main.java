/*
 * Command-line entry point that migrates an existing install, driven by options parsed with Apache
 * Commons CLI. main resolves the old properties file and the parent directory, then downloads
 * OKMUpdater.jar if it is missing. It then runs Migration.checkPreconditions, downloads
 * OKMInstaller.jar only once those checks pass, gathers credentials and asks for confirmation
 * before Migration.run does the work. The --batch "-" path and the confirmation prompt share one
 * stdin reader, so a piped credentials line is followed by a piped answer line. Any exception ends
 * with exit code 1.
 */
package com.ixravan.migrator;

import com.ixravan.migrator.util.Console;
import com.ixravan.migrator.util.Downloader;
import com.ixravan.migrator.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.fusesource.jansi.Ansi.Color;
import org.fusesource.jansi.AnsiConsole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static final Logger log = LoggerFactory.getLogger(Main.class);
	private static final String OKM_INSTALLER_URL = "https://downloads.example/dist/OKMInstaller.jar";
	private static final String OKM_UPDATER_URL = "https://downloads.example/dist/OKMUpdater.jar";
	/** One buffered reader of stdin, shared so that "--batch -" does not swallow the confirmation answer. */
	private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) {
		System.setProperty("slf4j.internal.verbosity", "WARN");
		// Enables ANSI colour output for Console; the finally block undoes this.
		AnsiConsole.systemInstall();

		Options options = new Options();
		// Only a long form exists, so the flag must be given as --no-service.
		options.addOption(Option.builder().longOpt("no-service").desc("The old/new Tomcat is not configured as a service").build());
		options.addOption("d", "parent-dir", true, "Where to install the new Tomcat 10 (default: old install's base dir)");
		options.addOption("p", "old-properties", true, "Path to the old (8.1.23) ixravan.properties (default: ./tomcat/ixravan.properties)");
		// Takes a value, either inline credentials or "-" to read them from stdin.
		options.addOption("b", "batch", true, "Non-interactive credentials");
		options.addOption("f", "force", false, "Skip the confirmation prompt (for non-interactive/scripted use)");
		options.addOption("h", "help", false, "Show help message");

		try {
			CommandLineParser parser = new DefaultParser();
			CommandLine cmd = parser.parse(options, args);

			if (cmd.hasOption("h")) {
				printHelp(options);
				System.exit(0);
				return;
			}

			printSystemInfo();

			File oldProperties = cmd.hasOption("p") ? new File(cmd.getOptionValue("p")) : new File("tomcat/ixravan.properties");
			// toRealPath makes the path absolute and resolves symlinks; it throws if the file does
			// not exist, and the generic catch below then reports that error.
			oldProperties = oldProperties.toPath().toRealPath().toFile();
			// Default parent dir is the old install's base dir (two levels up from <parent>/tomcat/ixravan.properties).
			File parentDir = cmd.hasOption("d") ? new File(cmd.getOptionValue("d")) : oldProperties.getParentFile().getParentFile();
			File installerJar = new File(parentDir, "OKMInstaller.jar");
			File updaterJar = new File(parentDir, "OKMUpdater.jar");

			Console.println("Old properties: " + oldProperties, Color.YELLOW);
			Console.println("Parent dir: " + parentDir, Color.YELLOW);
			// Defaults to true, so only an explicit --no-service turns the service handling off.
			boolean service = !cmd.hasOption("no-service");

			// Catches a path that exists but is not a regular file, such as a directory.
			if (!oldProperties.isFile()) {
				Console.println("ERROR: old ixravan.properties not found: " + oldProperties, Color.RED);
				System.exit(1);
				return;
			}

			// Download OKMUpdater.jar now.
			if (!updaterJar.isFile()) {
				Console.print("- Downloading OKMUpdater.jar... ", Color.CYAN);
				Downloader.download(OKM_UPDATER_URL, updaterJar);
				Console.println("Done!", Color.GREEN);
			}

			// Check the old install before going any further.
			Migration.checkPreconditions(oldProperties, updaterJar, service);
			Console.println("Preconditions OK: old install is 8.1.23, old Tomcat stopped", Color.GREEN);

			// Download OKMInstaller.jar only now that the old side is known to be 8.1.23.
			if (!installerJar.isFile()) {
				Console.print("- Downloading OKMInstaller.jar... ", Color.CYAN);
				Downloader.download(OKM_INSTALLER_URL, installerJar);
				Console.println("Done!", Color.GREEN);
			}

			String[] auth;
			// Without --batch both prompts need a real terminal; requireConsole throws when there
			// is none.
			if (cmd.hasOption("b")) {
				auth = parseBatch(cmd.getOptionValue("b"));
			} else {
				auth = new String[]{readAuthUser(), readAuthPassword()};
			}
			String authUser = auth[0];
			String authPass = auth[1];

			// Short-circuit order matters: with -f, confirm is never called and stdin is not read
			// a second time.
			if (!cmd.hasOption("f") && !confirm(oldProperties)) {
				Console.println("Aborted.", Color.YELLOW);
				System.exit(1);
				return;
			}

			Migration migration = new Migration(installerJar, updaterJar, parentDir, oldProperties, authUser, authPass, service);
			migration.run();

			Console.println("Migration completed successfully.", Color.GREEN);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
			Console.println("Parse exception: " + e.getMessage(), Color.RED);
			printHelp(options);
			System.exit(1);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Console.println("ERROR: " + e.getMessage(), Color.RED);
			System.exit(1);
		} finally {
			AnsiConsole.systemUninstall();
		}
	}

	private static void printSystemInfo() {
		// Comes from the jar manifest, so it is null when running from unpacked classes; "dev" is
		// shown then.
		String version = Main.class.getPackage().getImplementationVersion();
		Console.println("Running on " + SystemInfo.osName() + ": " + (version != null ? version : "dev"), Color.MAGENTA);
		if (SystemInfo.isLinux()) {
			Console.println("Linux distro: " + SystemInfo.linuxDistro(), Color.MAGENTA);
		}
		Console.println("Local host: " + SystemInfo.localHost(), Color.MAGENTA);
		Console.println("Java version: " + SystemInfo.javaVersion(), Color.MAGENTA);
		Console.println("Free disk size: " + SystemInfo.formatSize(SystemInfo.freeDiskSpace()), Color.MAGENTA);
		Console.println("RAM size: " + SystemInfo.formatSize(SystemInfo.physicalMemory()), Color.MAGENTA);
		Console.println("CPU cores: " + SystemInfo.cpuCores(), Color.MAGENTA);
		Console.println("Server IP: " + SystemInfo.ipAddress(), Color.MAGENTA);
	}

	private static void printHelp(Options options) {
		// Hide the `--batch` flag from the help output; it is still accepted on the command line.
		Options helpOptions = new Options();
		// Rebuilding the help list from the same Option objects keeps every other option's text
		// identical while leaving --batch out.
		for (Option opt : options.getOptions()) {
			if (!"batch".equals(opt.getLongOpt())) {
				helpOptions.addOption(opt);
			}
		}
		HelpFormatter fmt = new HelpFormatter();
		fmt.printHelp("OKMMigrator.jar <options>", helpOptions);
	}

	/**
	 * Prompts for the authorized user on the terminal.
	 */
	private static String readAuthUser() throws IOException {
		java.io.Console console = requireConsole();
		Console.print("Authorized user: ", Color.CYAN);
		System.out.flush();
		// Returns null at end of input, and that null is passed on as the user name.
		return console.readLine();
	}

	/**
	 * Prompts for the authorized password on the terminal without echoing it.
	 */
	private static String readAuthPassword() throws IOException {
		java.io.Console console = requireConsole();
		Console.print("Authorized password: ", Color.CYAN);
		System.out.flush();
		char[] pass = console.readPassword();
		// A null from readPassword, at end of input, is passed on rather than turned into an empty
		// string.
		return pass == null ? null : new String(pass);
	}

	/**
	 * Parses the {@code --batch} non-interactive credentials format
	 * {@code "authUser:...;authPass:..."} - read from stdin when
	 * the value is {@code -}, otherwise read directly from the CLI value.
	 */
	private static String[] parseBatch(String batch) throws IOException {
		if ("-".equals(batch)) {
			// Reads a single line from the shared reader, so a following "y" line is left for
			// confirm.
			batch = STDIN.readLine();
			if (batch == null) {
				throw new IOException("--batch must contain authUser:...;authPass:... (got empty stdin)");
			}
		}
		String authUser = null;
		String authPass = null;
		// Keys must match exactly while values are trimmed, and a later duplicate key overrides an
		// earlier one. For example, "authUser:admin;authPass: a:b " gives "admin" and "a:b",
		// because the limit of 2 keeps colons inside the value.
		for (String pair : batch.split(";")) {
			String[] kv = pair.split(":", 2);
			if (kv.length == 2 && "authUser".equals(kv[0])) {
				authUser = kv[1].trim();
			} else if (kv.length == 2 && "authPass".equals(kv[0])) {
				authPass = kv[1].trim();
			}
		}
		// An empty value such as "authUser:" still counts as present; only a missing key fails.
		if (authUser == null || authPass == null) {
			throw new IOException("--batch must contain authUser:...;authPass:...");
		}
		return new String[]{authUser, authPass};
	}

	private static java.io.Console requireConsole() throws IOException {
		// System.console is null when the JVM has no interactive terminal, for example when stdin
		// or stdout is redirected.
		java.io.Console console = System.console();
		if (console == null) {
			throw new IOException("No interactive terminal available to prompt for the download portal credentials");
		}
		return console;
	}

	private static boolean confirm(File oldProperties) throws IOException {
		Console.println();
		Console.println("This will perform an irreversible schema migration on the IxraVan database configured in: " + oldProperties, Color.YELLOW);
		Console.println("Make sure you already have a backup of that database AND of the repository (document storage) - this tool does not create one.", Color.YELLOW);
		Console.print("Continue? [y/N]: ", Color.CYAN);
		System.out.flush();
		String resp = STDIN.readLine();
		// Only "y" or "Y", with surrounding whitespace allowed, means yes; end of input or any
		// other answer aborts.
		return resp != null && resp.trim().equalsIgnoreCase("y");
	}
}

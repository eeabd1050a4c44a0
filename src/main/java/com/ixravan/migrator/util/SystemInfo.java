package com.ixravan.migrator.util;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine, from the JDK alone.
 */
public class SystemInfo {

	/** Operating system name and version. */
	public static String osName() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	/** True on Linux. */
	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	/** PRETTY_NAME from /etc/os-release, or "unknown". */
	public static String linuxDistro() {
		try {
			String name = PropertiesFileEditor.read(new File("/etc/os-release"), "PRETTY_NAME");
			return name == null ? "unknown" : name.replace("\"", "");
		} catch (IOException e) {
			return "unknown";
		}
	}

	/** Host name of this machine. */
	public static String localHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "unknown";
		}
	}

	/** Version of the running Java. */
	public static String javaVersion() {
		return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
	}

	/** Human-readable size, such as "1.5 GB". */
	public static String formatSize(long bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format("%.1f %s", size, units[unit]);
	}

	/** Usable space on the disk of the working directory, in bytes. */
	public static long freeDiskSpace() {
		return new File(".").getAbsoluteFile().getUsableSpace();
	}

	/** Total physical memory, in bytes. */
	public static long physicalMemory() {
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
	}

	/** Number of CPU cores available to the JVM. */
	public static int cpuCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** IP address of this host. */
	public static String ipAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "unknown";
		}
	}
}

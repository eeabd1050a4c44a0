/*
 * Stand-in for the maker's OKMInstaller.jar, which can't be had here. It takes the arguments that
 * the migrator passes (-ov <version> -p -b -), reads the batch from stdin and lays out a new
 * Tomcat home in the working directory, the way the migrator expects to find it. The portal
 * credentials are checked against nothing: no download portal is rebuilt.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OKMInstaller {
	private static final String TOMCAT_DIR = "tomcat-10.1.59";

	public static void main(String[] args) throws Exception {
		List<String> argList = List.of(args);
		int ov = argList.indexOf("-ov");
		if (ov < 0 || ov + 1 >= args.length || !argList.contains("-b")) {
			System.err.println("Usage: OKMInstaller.jar -ov <version> [-p] -b -");
			System.exit(2);
		}
		String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
		Map<String, String> batch = new HashMap<>();
		for (String pair : (line == null ? "" : line).split(";")) {
			String[] kv = pair.split(":", 2);
			if (kv.length == 2) batch.put(kv[0], kv[1]);
		}
		for (String key : List.of("dbType", "dbHost", "dbName", "dbUser", "dbPass", "authUser", "authPass")) {
			if (!batch.containsKey(key)) {
				System.err.println("Invalid options definition: missing " + key);
				System.exit(1);
			}
		}
		String dbType = batch.get("dbType");
		String url = switch (dbType) {
			case "sqlserver" -> "jdbc:sqlserver://" + batch.get("dbHost") + ":1433;databaseName=" + batch.get("dbName");
			case "oracle" -> "jdbc:oracle:thin:@" + batch.get("dbHost") + ":1521:" + batch.get("dbName");
			default -> "jdbc:" + dbType + "://" + batch.get("dbHost") + ":3306/" + batch.get("dbName");
		};
		System.out.println("Installing IxraVan " + args[ov + 1] + " on Tomcat 10.1.59 in " + TOMCAT_DIR);
		Path home = Path.of(TOMCAT_DIR);
		Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("logs"));
		Files.createDirectories(home.resolve("webapps/ixravan/WEB-INF/classes"));
		Files.writeString(home.resolve("conf/server.xml"), "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n"
				+ "  <Service name=\"Catalina\">\n"
				+ "    <Connector port=\"8080\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/>\n"
				+ "    <Connector port=\"8443\" protocol=\"HTTP/1.1\" scheme=\"https\" secure=\"true\"/>\n"
				+ "  </Service>\n</Server>\n");
		Files.writeString(home.resolve("webapps/ixravan/WEB-INF/classes/version.properties"), "okm.version=" + args[ov + 1] + "\n");
		Files.writeString(home.resolve("ixravan.properties"), "# IxraVan " + args[ov + 1] + "\n"
				+ "spring.datasource.url=" + url + "\n"
				+ "spring.datasource.username=" + batch.get("dbUser") + "\n"
				+ "spring.datasource.password=" + batch.get("dbPass") + "\n"
				+ "spring.jpa.hibernate.ddl-auto=none\n");
		Path link = Path.of("tomcat");
		if (Files.isSymbolicLink(link)) Files.delete(link);
		Files.createSymbolicLink(link, Path.of(TOMCAT_DIR));
		System.out.println("Installation done");
	}
}

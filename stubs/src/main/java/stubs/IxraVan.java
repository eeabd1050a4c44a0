/*
 * Stand-in for Tomcat with the IxraVan web application, which can't be had here. Run in a Tomcat
 * home, it reads the plain HTTP connector port from conf/server.xml and the datasource and
 * spring.flyway.* keys from ixravan.properties. With spring.flyway.enabled=true it runs real
 * Flyway (history table OKM_SCHEMA_HISTORY) on the stand-in migrations in db/migration. It then
 * answers 200 when its boot succeeded, and 404 when it failed, as a Tomcat whose deployment failed.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.flywaydb.core.Flyway;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IxraVan {

	public static void main(String[] args) throws Exception {
		NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse("conf/server.xml")
				.getElementsByTagName("Connector");
		int port = 0;
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (!connector.hasAttribute("scheme")) port = Integer.parseInt(connector.getAttribute("port"));
		}
		Properties props = new Properties();
		try (FileReader reader = new FileReader("ixravan.properties")) {
			props.load(reader);
		}
		System.out.println("Starting IxraVan on port " + port);
		boolean ok = true;
		if ("true".equals(props.getProperty("spring.flyway.enabled"))) {
			try {
				Flyway.configure()
						.dataSource(props.getProperty("spring.datasource.url"), props.getProperty("spring.datasource.username"),
								props.getProperty("spring.datasource.password"))
						.table("OKM_SCHEMA_HISTORY")
						.baselineOnMigrate("true".equals(props.getProperty("spring.flyway.baseline-on-migrate")))
						.baselineVersion(props.getProperty("spring.flyway.baseline-version", "1"))
						.load().migrate();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				ok = false;
			}
		}
		int status = ok ? 200 : 404;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println(ok ? "IxraVan started" : "IxraVan deployment failed");
	}
}

/*
 * Checks that parse reads the type, host and database from each supported URL form, dropping the
 * port, and rejects an unsupported one.
 */
package com.ixravan.migrator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JdbcUrlParserTest {

	@Test
	void parsesEachUrlFormWithoutThePort() throws Exception {
		// In the sqlserver URL the host stops at ':', giving sql1, and databaseName is found after
		// encrypt=false; both oracle forms, SID and service, are covered.
		Map<String, String> forms = Map.of(
				"jdbc:mysql://db.local:3306/okm?useSSL=false", "mysql db.local okm",
				"jdbc:mariadb://localhost/okm", "mariadb localhost okm",
				"jdbc:sqlserver://sql1:1433;encrypt=false;databaseName=okm;trustServerCertificate=true", "sqlserver sql1 okm",
				"jdbc:oracle:thin:@ora1:1521:ORCL", "oracle ora1 ORCL",
				"jdbc:oracle:thin:@//ora1:1521/okm.svc", "oracle ora1 okm.svc");
		for (Map.Entry<String, String> form : forms.entrySet()) {
			JdbcUrlParser.DbConnInfo info = JdbcUrlParser.parse(form.getKey());
			assertEquals(form.getValue(), info.dbType + " " + info.dbHost + " " + info.dbName, form.getKey());
		}
		assertThrows(IOException.class, () -> JdbcUrlParser.parse("jdbc:postgresql://h/okm"));
	}
}

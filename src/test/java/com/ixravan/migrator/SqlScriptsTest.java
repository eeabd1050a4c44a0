/*
 * Runs the sequence resync scripts against the database named in the sample properties and checks
 * where the sequences restart. The oracle and sqlserver scripts are only split, and their pieces
 * are checked. A missing script must name its path in the error.
 */
package com.ixravan.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.migrator.util.JdbcUtils;
import com.ixravan.migrator.util.SqlScriptLoader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The migration's scripts, split and run as Migration runs them; mysql and mariadb on MariaDB. */
class SqlScriptsTest {

	/**
	 * Runs the setup statements split on ';', then each statement of the dialect's script, and
	 * returns the first column of the query's first row; the test table and sequence are dropped
	 * after the query.
	 */
	long resync(String dialect, String setup, String query) throws Exception {
		try (Connection conn = JdbcUtils.connect(MainTest.SAMPLE_PROPS)) {
			for (String sql : setup.split(";")) {
				JdbcUtils.execute(conn, sql);
			}
			for (String sql : SqlScriptLoader.loadStatements(Migration.class, "/migration/update_seq_" + dialect + ".sql")) {
				JdbcUtils.execute(conn, sql);
			}
			try (ResultSet rs = conn.createStatement().executeQuery(query)) {
				rs.next();
				return rs.getLong(1);
			} finally {
				// IF EXISTS lets the same cleanup serve both setups, the one with a sequence and
				// the one with a table.
				JdbcUtils.execute(conn, "DROP TABLE IF EXISTS TEST_ITEM, TEST_ITEM_SEQ");
				JdbcUtils.execute(conn, "DROP SEQUENCE IF EXISTS TEST_ITEM_SEQ");
			}
		}
	}

	@Test
	void mariadbSequenceRestartsAboveTheHighestId() throws Exception {
		assertEquals(1, SqlScriptLoader.loadStatements(Migration.class, "/migration/update_seq_mariadb.sql").size());
		// Ids 3 and 120 with an increment of 20 must restart the sequence at 140, the highest id
		// plus one increment.
		assertEquals(140, resync("mariadb", "CREATE TABLE TEST_ITEM (ID BIGINT PRIMARY KEY);INSERT INTO TEST_ITEM VALUES (3), (120);"
				+ "CREATE SEQUENCE TEST_ITEM_SEQ START WITH 1 INCREMENT BY 20", "SELECT NEXTVAL(TEST_ITEM_SEQ)"));
	}

	@Test
	void mysqlSeqTableRestartsAboveTheHighestId() throws Exception {
		// next_val starts at 1 and must end above the highest id, 120.
		assertTrue(resync("mysql", "CREATE TABLE TEST_ITEM (ID BIGINT PRIMARY KEY);INSERT INTO TEST_ITEM VALUES (3), (120);"
				+ "CREATE TABLE TEST_ITEM_SEQ (next_val BIGINT);INSERT INTO TEST_ITEM_SEQ VALUES (1)", "SELECT next_val FROM TEST_ITEM_SEQ") > 120);
	}

	@Test
	void oracleAndSqlServerScriptsSplitIntoTheirBlocks() throws Exception {
		List<String> blocks = SqlScriptLoader.loadOracleBlocks(Migration.class, "/migration/update_seq_oracle.sql");
		assertEquals(1, blocks.size());
		assertTrue(blocks.get(0).startsWith("DECLARE") && blocks.get(0).endsWith("END;"));
		List<String> batches = SqlScriptLoader.loadSqlServerBatches(Migration.class, "/migration/update_seq_sqlserver.sql");
		assertEquals(1, batches.size());
		assertTrue(batches.get(0).startsWith("DECLARE") && batches.get(0).endsWith("DEALLOCATE seqs;"));
		// This script yields no statements, so it holds nothing but comments and empty pieces.
		assertEquals(List.of(), SqlScriptLoader.loadStatements(Migration.class, "/migration/squash-actions.sql"));
		assertTrue(assertThrows(IOException.class, () -> SqlScriptLoader.loadStatements(Migration.class, "/migration/none.sql"))
				.getMessage().contains("/migration/none.sql"));
	}
}

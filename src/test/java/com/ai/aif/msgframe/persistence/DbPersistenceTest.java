/*
 * Runs the client against an in-memory H2 database that holds the library's persistence tables and
 * an ActiveMQ broker on port 61746, then reads the tables back to see what the client wrote. A
 * failed ORDER send is expected to leave one row in MSGF_PRODUCER_EXCEPTION after its retries, and
 * each successful PAY send one row in MSGF_SEND_LOG. setUp and rows are static and package-visible
 * so TxCommitFailureTest can reuse the same database and config. The broker starts once before the
 * tests and stops after them.
 */
package com.ai.aif.msgframe.persistence;

import static com.ai.aif.msgframe.Brokers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.Brokers;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbPersistenceTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, even with no open
	 * connection; without it the tables made in setUp would vanish once its connection closes,
	 * before rows() reads them.
	 */
	static final String DB_URL = "jdbc:h2:mem:msgf;DB_CLOSE_DELAY=-1";
	private static BrokerService broker;

	/**
	 * Makes the tables from the DDL that ships with the library, then loads the client with the
	 * persistence-db config: ORDER on a cluster whose broker is down, PAY on a running one.
	 */
	static BrokerService setUp() throws Exception {
		try (InputStream in = DbPersistenceTest.class.getClassLoader().getResourceAsStream("msgframe-persistence.sql");
				Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
				Statement st = conn.createStatement()) {
			// (?m) makes ^ and $ match at each line, so every line starting with -- is blanked
			// first; otherwise a ; inside a comment would split a statement, or a comment would be
			// sent along with the next statement.
			String ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			for (String sql : ddl.split(";")) {
				// Splitting on ; leaves blank pieces, such as the one after the final statement;
				// those are skipped instead of being sent to the database.
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
		System.setProperty("msgframe.config.path", "persistence-db-config.xml");
		// Returns the running broker so the caller decides when to stop it.
		return Brokers.startActiveMq(61746);
	}

	/**
	 * Joins the first three columns of each row with |, for example "m1|ORDER|text", so every
	 * query passed in must select at least three columns; each call opens its own connection.
	 */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				// A SQL NULL column shows up as the text null here.
				rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			}
		}
		return rows;
	}

	@BeforeClass
	public static void start() throws Exception {
		broker = setUp();
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
	}

	@Test
	public void failedSendIsRetriedThenStoredWithTheFirstFailure() throws Exception {
		MsgFMessage message = message("lost");
		long start = System.currentTimeMillis();
		try {
			new MfProducerClient().send("ORDER", message);
			fail("a send with its only broker down must throw");
		} catch (Exception expected) {
		}
		long elapsed = System.currentTimeMillis() - start;
		// The window 1000 to under 1500 ms expects two retry waits of 500 ms each: one wait fewer
		// or one more would fall outside it.
		assertTrue("two retries 500 ms apart, took " + elapsed, elapsed >= 1000 && elapsed < 1500);
		List<String> stored = rows("SELECT MSG_ID, TOPIC, EXCEPTION_TEXT FROM MSGF_PRODUCER_EXCEPTION");
		// Only one row despite the retries: the failure is stored once, not once per attempt.
		assertEquals(1, stored.size());
		assertTrue(stored.get(0), stored.get(0).startsWith(message.getMsgId() + "|ORDER|"));
		// The stored exception text is expected to hold the client's send-failure message.
		assertTrue(stored.get(0), stored.get(0).contains("消息发送异常"));
	}

	@Test
	public void eachSuccessfulSendIsLoggedOffTheCallersThread() throws Exception {
		MfProducerClient client = new MfProducerClient();
		MsgFMessage first = message("a");
		MsgFMessage second = message("b");
		client.send("PAY", first);
		client.sendOrderMsg("PAY", second, "k");
		List<String> logged = new ArrayList<String>();
		// The log is written off the calling thread, so this polls every 100 ms, up to 50 times
		// (about 5 s), stopping as soon as two rows are there.
		for (int i = 0; i < 50 && logged.size() < 2; i++) {
			Thread.sleep(100);
			logged = rows("SELECT MSG_ID, TOPIC, CENTER FROM MSGF_SEND_LOG ORDER BY CREATE_TIME");
		}
		// contains is used, so the order of the two rows is not checked even though the query
		// sorts by CREATE_TIME.
		assertTrue(logged.contains(first.getMsgId() + "|PAY|center1"));
		assertTrue(logged.contains(second.getMsgId() + "|PAY|center1"));
		assertEquals(2, logged.size());
	}
}

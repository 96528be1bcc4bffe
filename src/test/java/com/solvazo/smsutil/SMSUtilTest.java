/*
 * Exercises SMSUtil against a local SmsGateway HTTP server and the WTB_SMS_DETAILS table, the way
 * a calling program would. Before each test the settings are reloaded from smsutil.properties on
 * the classpath, a gateway is started on the port taken from the "host" setting, and the table is
 * emptied; after each test the gateway is stopped. A test can call gateway() to swap in a server
 * with another password or session lifetime. rows() reads back the logged rows with the send time
 * masked, so they can be compared as exact strings.
 */
package com.solvazo.smsutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.solvazo.smsutil.stubs.SmsGateway;

/** SMSUtil as a program calls it, against the stand-ins from stubs/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SMSUtilTest {

	/**
	 * Shared by every test and the static helpers; the proxy test copies it instead of changing
	 * it, so later tests still reach the gateway directly.
	 */
	static final Properties SETTINGS = new Properties();
	/**
	 * GOOD matches the gateway's pattern of 03 followed by nine digits and BAD does not, so BAD is
	 * answered with Error 201; TIME is an ISO local date-time that LocalDateTime.parse accepts.
	 */
	static final String GOOD = "03001234567", BAD = "12345", TIME = "2026-12-17T10:30:00";
	/**
	 * substring(10) in the logging test drops the ten characters "Error 201:", leaving the text
	 * stored in the table.
	 */
	static final String ERROR_201 = "Error 201:Unknown MSISDN, Please Check Syntax i-e 0345xxxxxxx";
	SmsGateway gateway;

	@BeforeEach
	void start() throws Exception {
		SETTINGS.load(SMSUtilTest.class.getResourceAsStream("/smsutil.properties"));
		// A 60 second lifetime keeps sessions valid for the whole of an ordinary test.
		gateway(SETTINGS.getProperty("password"), 60);
		try (Connection con = database()) {
			// Clearing the table means rows() sees only what the current test logged.
			con.createStatement().execute("DELETE FROM WTB_SMS_DETAILS");
		}
	}

	@AfterEach
	void stop() {
		gateway.stop();
	}

	void gateway(String password, int lifetimeSeconds) throws IOException {
		// The old server must release the port first, because the new one binds the same port.
		if (gateway != null) {
			gateway.stop();
		}
		gateway = new SmsGateway(Integer.parseInt(port()), SETTINGS.getProperty("username"), password, lifetimeSeconds);
	}

	static String port() {
		// The host setting has the form name:port, so "localhost:8080" gives "8080".
		return SETTINGS.getProperty("host").split(":")[1];
	}

	static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:oracle:thin:@" + SETTINGS.getProperty("db_host") + ":" + SETTINGS.getProperty("db_port") + ":"
				+ SETTINGS.getProperty("db_sid"), SETTINGS.getProperty("db_username"), SETTINGS.getProperty("db_password"));
	}

	static List<String> rows() throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection con = database(); ResultSet rs = con.createStatement().executeQuery("SELECT * FROM WTB_SMS_DETAILS")) {
			while (rs.next()) {
				String row = "";
				// Reads the first nine columns; a SQL NULL appears as "null" through string
				// concatenation.
				for (int i = 1; i <= 9; i++) {
					row += rs.getString(i) + "|";
				}
				// The send time changes on every run, so a "|17-DEC-2026 10:30:00|" column becomes
				// "|<sent>|".
				rows.add(row.replaceFirst("\\|\\d\\d-\\w{3}-\\d{4} [\\d:]{8}\\|", "|<sent>|"));
			}
		}
		return rows;
	}

	@Test
	@Order(1) // the only test that starts with no session yet
	void sendLogsInWhenThereIsNoSession() {
		SMSUtil sms = new SMSUtil("Billing");
		assertTrue(sms.sendMessage(TIME, "hello", "Subj", GOOD));
		assertArrayEquals(new String[] { "OK" }, sms.getMessageResponses());
	}

	@Test
	void sendLogsInAgainWhenTheSessionExpired() throws Exception {
		// With a one second lifetime, the 1100 ms sleep makes the session older than 1000 ms, so
		// the gateway answers Error 102 and the send can only pass by logging in again.
		gateway(SETTINGS.getProperty("password"), 1);
		SMSUtil sms = new SMSUtil("Billing");
		assertTrue(sms.createSession());
		Thread.sleep(1100);
		assertTrue(sms.sendMessage(TIME, "hello", "Subj", GOOD));
	}

	@Test
	void createSessionTakesTheRightAccountOnly() throws Exception {
		SMSUtil sms = new SMSUtil("Billing");
		assertTrue(sms.createSession());
		assertEquals("OK", sms.getResponse());
		assertNotNull(sms.getSessionID());

		// The same SMSUtil now sends a password the gateway rejects, which gives the bare response
		// "Error 200" with no text.
		gateway("another password", 60);
		assertFalse(sms.createSession());
		assertEquals("Error 200", sms.getResponse());
	}

	@Test
	void sendWithSessionAnswersPerNumber() {
		SMSUtil sms = new SMSUtil("Billing");
		sms.createSession();
		// One bad number makes the whole call false, while the IDs and responses stay aligned with
		// the numbers in order.
		assertFalse(sms.sendMessage(sms.getSessionID(), TIME, "hello", "Subj", GOOD + "," + BAD));
		assertTrue(sms.getMessageIDs()[0].matches("\\d+"));
		assertEquals("Error", sms.getMessageIDs()[1]);
		assertArrayEquals(new String[] { "OK", ERROR_201 }, sms.getMessageResponses());
		assertTrue(sms.sendMessage(sms.getSessionID(), TIME, "hello", "Subj", BAD + "," + GOOD));
		assertTrue(sms.sendMessage(sms.getSessionID(), TIME, "Bill #5 & more", "Subj", GOOD)); // reserved characters stay text

		// An unknown session ID gets Error 111, and the response carries the code followed by the
		// text from errorCodesText.
		assertFalse(sms.sendMessage("no-such-session", TIME, "hello", "Subj", GOOD));
		assertEquals("Error 111:" + sms.errorCodesText("Error 111"), sms.getMessageResponses()[0]);
	}

	@Test
	void sendLogsOneRowPerNumberExceptForListener() throws Exception {
		SMSUtil sms = new SMSUtil("Billing");
		sms.createSession();
		sms.sendMessage(sms.getSessionID(), TIME, "hello", "Subj", GOOD + "," + BAD);
		sms.sendMessage(sms.getSessionID(), TIME, "hi", "Subj", GOOD); // no error number left from the send before
		assertTrue(new SMSUtil("Listener").sendMessage(sms.getSessionID(), TIME, "hello", "Subj", GOOD));
		// Each row reads program|time|number|error code|text|subject|status|error text|last
		// column; nothing comes from the Listener send, and the BAD row is expected first.
		assertEquals(List.of("Billing|<sent>|" + BAD + "|201|hello|Subj|0|" + ERROR_201.substring(10) + "|0|",
				"Billing|<sent>|" + GOOD + "|0|hello|Subj|1|null|0|", "Billing|<sent>|" + GOOD + "|0|hi|Subj|1|null|0|"), rows());
	}

	@Test
	void errorCodesTextNamesKnownCodesOnly() {
		assertEquals("Session Expired. Login Again.", new SMSUtil("Billing").errorCodesText("Error 102"));
		assertEquals("Unknown Error Code", new SMSUtil("Billing").errorCodesText("Error 999"));
	}

	@Test
	void proxyCarriesEveryGatewayRequest(@TempDir Path settings) throws Exception {
		// The & and # in this password must be URL-encoded, or the gateway would split the query
		// and reject the login.
		gateway("sms&pass#1", 60); // and an account with reserved characters logs in
		Properties proxied = new Properties();
		proxied.putAll(SETTINGS);
		// A host under .invalid never resolves, so a request can reach the gateway only through
		// the proxy at localhost.
		proxied.putAll(Map.of("host", "sms-gateway.invalid", "proxy", "yes", "proxyhost", "localhost", "proxyport", port(), "password", "sms&pass#1"));
		proxied.store(Files.newOutputStream(settings.resolve("smsutil.properties")), null);
		URL classes = SMSUtil.class.getProtectionDomain().getCodeSource().getLocation();
		// The temporary folder comes first, so its smsutil.properties is found before the test
		// one; the platform parent makes SMSUtil load afresh rather than reuse the test's class.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { settings.toUri().toURL(), classes }, ClassLoader.getPlatformClassLoader())) {
			Class<?> smsUtil = loader.loadClass(SMSUtil.class.getName()); // a copy that reads these settings
			Object sms = smsUtil.getConstructor(String.class).newInstance("Listener");
			// Reflection is needed because the class from this loader is not the same type as the
			// test's SMSUtil.
			assertEquals(true, smsUtil.getMethod("sendMessage", String.class, String.class, String.class, String.class).invoke(sms, TIME, "hi", "Subj", GOOD));
		} finally {
			// The proxy host is a JVM-wide system property, so it is cleared to let later tests
			// connect directly.
			System.clearProperty("http.proxyHost");
		}
	}
}

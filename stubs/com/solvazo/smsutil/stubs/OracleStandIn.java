/*
 * Stand-in for the Oracle database server, for the tests and the example: a JDBC driver that takes
 * jdbc:oracle:thin:@host:port:sid URLs and hands them on to an H2 file database target/<sid> in Oracle mode,
 * creating WTB_SMS_DETAILS from the schema that ships with SMSUtil when the table is absent.
 */
package com.solvazo.smsutil.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class OracleStandIn extends org.h2.Driver {

	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String sid = url.substring(url.lastIndexOf(':') + 1);
		Connection con = super.connect("jdbc:h2:./target/" + sid + ";MODE=Oracle", info);
		if (!con.getMetaData().getTables(null, null, "WTB_SMS_DETAILS", null).next()) {
			try (InputStream in = OracleStandIn.class.getResourceAsStream("/wtb_sms_details.sql");
					Statement st = con.createStatement()) {
				st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		return con;
	}
}

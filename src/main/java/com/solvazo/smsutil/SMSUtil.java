/*
 * Sends SMS messages through an HTTP API and records each recipient's result in an Oracle table. A
 * static block loads the API and database settings from smsutil.properties once per class load.
 * createSession logs in and stores the returned session id in a static field that all instances
 * share, and sendMessage uses that id. The public sendMessage overload creates a session when none
 * exists and retries once after an expired-session error. Each send fills per-recipient arrays of
 * message ids, responses and error codes, which the getters expose and the database logging reads.
 */
package com.solvazo.smsutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

public class SMSUtil {

	/**
	 * Connection and database settings are static, so every instance uses the values loaded by the
	 * static block.
	 */
	private static String host = null;
	private static String username = null;
	private static String password = null;
	/**
	 * The session id shared across instances; createSession sets it along with the per-instance
	 * sessionID.
	 */
	private static String session = null;
	private static String db_username = null;
	private static String db_password = null;
	private static String db_host = null;
	private static String db_port = null;
	private static String db_sid = null;

	private String sessionID = null;
	private String response = null;
	/**
	 * Filled in response order, one slot per comma-separated recipient; reads past that count
	 * would overflow the array.
	 */
	private String[] messageIDs = null;
	private String[] messageResponses = null; // Save Response Status of Every_Number
	/**
	 * Count of data lines read in the last send; the return check in sendMessage decrements it,
	 * and the public overload then uses it as an index.
	 */
	private int messageCnt = 0;
	private int messageResCnt = 0;
	private String programname = null;
	/**
	 * Numeric error code per response slot; it stays 0 where the response was OK.
	 */
	private int[] ecode;

	static {		    
		try {
            Properties sysprops = System.getProperties(); // System Proxy Variables
            
            Properties prop = new Properties();
            // If the resource is missing, getResourceAsStream returns null and load throws
            // NullPointerException, which the second catch reports; the settings then stay null.
            prop.load(SMSUtil.class.getClassLoader().getResourceAsStream("smsutil.properties"));
            // Proxy settings go into the JVM-wide system properties, so they affect every HTTP
            // connection in the process.
            if ("yes".equalsIgnoreCase(prop.getProperty("proxy"))) {
            	sysprops.put("http.proxyHost", prop.getProperty("proxyhost"));
                sysprops.put("http.proxyPort",prop.getProperty("proxyport"));
            }
            setHost(prop.getProperty("host"));
            setUsername(prop.getProperty("username"));
            setPassword(prop.getProperty("password"));
            setDb_username(prop.getProperty("db_username"));
            setDb_password(prop.getProperty("db_password"));
            setDb_host(prop.getProperty("db_host"));
            setDb_port(prop.getProperty("db_port"));
            setDb_sid(prop.getProperty("db_sid"));
                    
		} catch (IOException e) {

			e.printStackTrace();
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
	} // End of Static Block

	public SMSUtil(String programname) {
		this.programname = programname;
		messageIDs = null;
		messageResponses = null;
	}

	/**
	 * Method to create a new request Session
	 * @return boolean Status of Session
	 */
	public boolean createSession() {
		URL myurl = null;
		try {
			// The username and password are URL-encoded so that reserved characters reach the
			// server unchanged.
			myurl = new URL("http://" + getHost() + "/api/auth.php?name="
					+ URLEncoder.encode(getUsername(), "UTF-8") + "&password=" + URLEncoder.encode(getPassword(), "UTF-8"));
			URLConnection uc = myurl.openConnection();
			uc.setDoOutput(true);

			try (BufferedReader in = new BufferedReader(new InputStreamReader(uc
					.getInputStream()))) {
			System.out
					.println("Response on Create Session is");
			String inputLine = null;
			while ((inputLine = in.readLine()) != null) {

				if (inputLine.contains("<data>")) {
					// Each tag value is the text between the first ">" and the first "</" on the
					// line, so "<data>abc</data>" yields "abc". The tags must open and close on
					// the same line.
					setSessionID(inputLine.substring(inputLine.indexOf(">") + 1,inputLine.indexOf("</")));
					setSession(inputLine.substring(inputLine.indexOf(">") + 1,inputLine.indexOf("</")));
				}
				if (inputLine.contains("<response>")) {
					setResponse(inputLine.substring(inputLine.indexOf(">") + 1,inputLine.indexOf("</")));
				}
			}
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		// The reply counts as a valid session only if a data value was read and it is not the
		// literal "Error".
		if(!"Error".equals(getSessionID()) && getSessionID() != null){
			return true;
		} else {return false;}

	}

	/**
	 * Method to send a new message with a specified session
	 * @param session as a parameter ( control parameter of Session Check)
	 * @param time - message sending time
	 * @param text - message text
	 * @param to - receipients numbers
	 * @return boolean Status of Send Message
	 */
	public boolean sendMessage(String session, String time, String text, String subject, String to) {

		URL myurl = null;
		messageCnt = 0;
		messageResCnt = 0;
		String[] errorstring = null;
		// The result arrays are sized by the recipient list; for example, "0300,0301" gives two
		// slots.
		String[] phonenumbers = to.split(",");
		int phonecount = phonenumbers.length;
		messageIDs = new String[phonecount];
		messageResponses = new String[phonecount];
		errorstring = new String[phonecount];
		ecode = new int[phonecount];

		try {
			String smstext = null;
			String smssubject = null;
			if(text != null){
				// URLEncoder turns spaces into "+", so these are replaced with %20 to send spaces
				// as encoded spaces.
				smstext = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
			} 			
			if(subject != null){
				smssubject = URLEncoder.encode(subject, "UTF-8").replace("+", "%20"); 
				
			}
			// The recipient list is put into the URL as given, without encoding.
			String smsurl = "http://" + getHost()
			+ "/api/sendsms.php?session_id=" + session + "&to=" + to
			+ "&text=" + smstext + "&time=" + time + "&subject=" + smssubject;
			myurl = new URL(smsurl);
			URLConnection uc = myurl.openConnection();
			uc.setDoOutput(true);

			try (BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()))) {
			String inputLine = null;System.out.println("Response on Send Message is");
			while ((inputLine = in.readLine()) != null) {System.out.println(inputLine);
				if (inputLine.contains("<data>")) {
					messageIDs[messageCnt] = inputLine.substring(inputLine
							.indexOf(">") + 1, inputLine.indexOf("</"));
					messageCnt++;
				}
				if (inputLine.contains("<response>")) {
					messageResponses[messageResCnt] = inputLine.substring(
							inputLine.indexOf(">") + 1, inputLine.indexOf("</"));
					if (!"OK".equals(messageResponses[messageResCnt])) {
						// Error responses are expected in the form "Error NNN". Skipping six
						// characters leaves the number, so "Error 102" gives 102.
						ecode[messageResCnt] = Integer.parseInt(messageResponses[messageResCnt].substring(6));
						if (messageResponses[messageResCnt] != null) {
							errorstring[messageResCnt] = errorCodesText(messageResponses[messageResCnt]);	
						  	// The text description is added to the stored response, for example
						  	// "Error 102:Session Expired. Login Again.". The public overload
						  	// searches for that "Error 102:" prefix.
						  	messageResponses[messageResCnt] = messageResponses[messageResCnt].concat(":").concat(errorstring[messageResCnt]);
						}
					}
					messageResCnt++;
				}

			}
			}

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	// Calls from a program named "Listener", in any case, skip the database logging.
	if(!"Listener".equalsIgnoreCase(programname)){
		// One row is inserted per recipient, from the last number to the first, and each row opens
		// its own connection. An SQLException on one row is printed, and the loop goes on with the
		// next.
		while(phonecount != 0){
			try {
			 phonecount--;
		  	 DriverManager.registerDriver(new OracleDriver());
       		 String dbUrl = "jdbc:oracle:thin:@" + getDb_host() + ":"+ getDb_port() + ":" + getDb_sid();
           	 try (Connection con = DriverManager.getConnection(dbUrl, getDb_username(), getDb_password())) {
           	 PreparedStatement pstmt = con.prepareStatement("INSERT INTO WTB_SMS_DETAILS (CALLING_PROGRAM,MSG_SENT_TIME,MOBILE_NUMBER,ERROR_NUMBER,MESSAGE_TXT,SUBJECT_TXT,STATUS, ERROR_DESC,RUN_NUMBER) VALUES(?,to_char(sysdate,'dd-Mon-yyyy HH24:MI:SS'),?,?,?,?,?,?,?)");
		  	 pstmt.setString(1, programname);
		  	 pstmt.setString(2, phonenumbers[phonecount]);
		  	 pstmt.setInt(3,ecode[phonecount]);
		  	 pstmt.setString(4, text);
		  	 pstmt.setString(5, subject);



		  	 // STATUS is 1 when that recipient got a message id other than "Error", and 0
		  	 // otherwise.
		  	 if(!"Error".equals(messageIDs[phonecount])&& messageIDs[phonecount]!=null){
		  		 pstmt.setInt(6, 1);}else{
		  			 pstmt.setInt(6, 0);}
		  	 pstmt.setString(7, errorstring[phonecount]);
		  	 pstmt.setInt(8, 0);
		  	 pstmt.executeUpdate();
		  	 pstmt.close();
		  	 }
			}catch (SQLException ex) {
				ex.printStackTrace();
			}
		 }
		}
		
		// The result comes from the last data value read. The pre-decrement also leaves messageCnt
		// pointing at that entry for the caller.
		if (messageCnt > 0) {
			if ("Error".equals(messageIDs[--messageCnt])) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}


	/**
	 * Method to send a new message (Public)
	 * @param time - message sending time
	 * @param text - message text
	 * @param to -  receipients numbers
	 * @return boolean Status of Send Meessage
	 */
	public boolean sendMessage(String time, String text, String subject, String to) {
		// A session is created lazily on first use, and its result is not checked here; a failed
		// login leaves the session null for the send.
		if (getSession() == null) {
			createSession();
		}
		if (!sendMessage(getSession(), time, text, subject, to)) {
			// After the failed send, messageCnt indexes the last data entry, so with one data line
			// it went from 1 to 0 and slot 0 is checked.
			if (messageResponses[messageCnt] != null) {
				// Only an expired session causes a new login and a single retry. The retry's
				// result is returned as is.
				if (messageResponses[messageCnt].contains("Error 102:")) {
					createSession();
					return sendMessage(getSession(), time, text, subject, to);
				}
			}
			return false;
		} 
		else 
		{
			return true;
		}

	}

	private void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getResponse() {
		return response;
	}

	private void setResponse(String response) {
		this.response = response;
	}

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Returns the live array from the latest send; the next send replaces it.
	 */
	public String[] getMessageResponses() {
		return messageResponses;
	}

	public String errorCodesText(String errorcode) {
		String errorText = null;
		// Expects the same "Error NNN" form as sendMessage; a non-numeric suffix throws
		// NumberFormatException.
		int code = Integer.parseInt(errorcode.substring(6));
		switch (code) {
		case 100:
			errorText = "Please recharge your account";
			break;
		case 101:
			errorText = "One of field is missing in between Scheduled time, text, Mobile number";
			break;
		case 102:
			errorText = "Session Expired. Login Again.";
			break;
		case 111:
			errorText = "Unknown session_id, Please login again "
 				+ "with your username & password";
			break;
		case 200:
			errorText = "Password and username does not match";
			break;
		case 201:
			errorText = "Unknown MSISDN, Please Check Syntax i-e 0345xxxxxxx";
			break;
		case 211:
			errorText = "Unknown message_id";
			break;
		case 212:
			errorText = "Uknown group_id";
			break;
		case 213:
			errorText = "Invalid time format or Invalid time";
			break;
		case 222:
			errorText = "Only one parameter is allowed to send; "
					+ "group_id or to";
			break;
		case 300:
			errorText = "Account Blocked/Suspended";
			break;
		// Codes not listed above map to a generic text instead of failing.
		default:
			errorText = "Unknown Error Code";
		}

		return errorText;

	}

	public String[] getMessageIDs() {
		return messageIDs;
	}

	private static String getSession() {
		return session;
	}

	private static void setSession(String aSession) {
		session = aSession;
	}

	private static String getHost() {
		return host;
	}

	private static void setHost(String aHost) {
		host = aHost;
	}

	private static String getUsername() {
		return username;
	}

	private static void setUsername(String aUsername) {
		username = aUsername;
	}

	private static String getPassword() {
		return password;
	}

	private static void setPassword(String aPassword) {
		password = aPassword;
	}
	private static String getDb_username() {
		return db_username;
	}

	private static void setDb_username(String aDb_username) {
		db_username = aDb_username;
	}
	
	private static String getDb_password() {
		return db_password;
	}

	private static void setDb_password(String aDb_password) {
		db_password = aDb_password;
	}
	
	private static String getDb_host() {
		return db_host;
	}

	private static void setDb_host(String aDb_host) {
		db_host = aDb_host;
	}
	
	private static String getDb_port() {
		return db_port;
	}

	private static void setDb_port(String aDb_port) {
		db_port = aDb_port;
	}
	
	private static String getDb_sid() {
		return db_sid;
	}

	private static void setDb_sid(String aDb_sid) {
		db_sid = aDb_sid;
	}
}

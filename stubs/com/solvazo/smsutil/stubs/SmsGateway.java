/*
 * Stand-in for the HTTP SMS gateway that SMSUtil calls, for the tests and the example.
 * It knows one account and "delivers" each message by printing it on standard output.
 * Usage: java com.solvazo.smsutil.stubs.SmsGateway <port> <username> <password> <session lifetime in seconds>
 */
package com.solvazo.smsutil.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

	private final HttpServer server;
	private final String username;
	private final String password;
	private final long lifetimeMillis;
	private final Map<String, Long> sessions = new ConcurrentHashMap<>(); // session id -> time of login
	private final AtomicLong messageIds = new AtomicLong(1000);

	public SmsGateway(int port, String username, String password, int lifetimeSeconds) throws IOException {
		this.username = username;
		this.password = password;
		this.lifetimeMillis = lifetimeSeconds * 1000L;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/auth.php", ex -> reply(ex, auth(query(ex))));
		server.createContext("/api/sendsms.php", ex -> reply(ex, send(query(ex))));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String auth(Map<String, String> q) {
		if (!username.equals(q.get("name")) || !password.equals(q.get("password"))) {
			return error(200);
		}
		String id = UUID.randomUUID().toString();
		sessions.put(id, System.currentTimeMillis());
		return answer("OK", id);
	}

	private String send(Map<String, String> q) {
		String session = q.getOrDefault("session_id", "");
		Long login = sessions.get(session);
		if (login == null) {
			return error(111);
		}
		if (System.currentTimeMillis() - login > lifetimeMillis) {
			sessions.remove(session);
			return error(102);
		}
		String to = q.getOrDefault("to", ""), text = q.getOrDefault("text", ""), time = q.getOrDefault("time", "");
		if (to.isEmpty() || text.isEmpty() || time.isEmpty()) {
			return error(101);
		}
		try {
			LocalDateTime.parse(time);
		} catch (DateTimeParseException e) {
			return error(213);
		}
		StringBuilder out = new StringBuilder();
		for (String number : to.split(",")) {
			if (!number.matches("03\\d{9}")) {
				out.append(error(201));
				continue;
			}
			long id = messageIds.incrementAndGet();
			System.out.println("Delivered message " + id + " to " + number + " at " + time + ": [" + q.get("subject") + "] " + text);
			out.append(answer("OK", String.valueOf(id)));
		}
		return out.toString();
	}

	private static String error(int code) {
		return answer("Error " + code, "Error");
	}

	private static String answer(String response, String data) {
		return "<response>" + response + "</response>\n<data>" + data + "</data>\n";
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new SmsGateway(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("SMS gateway stand-in listening on localhost:" + args[0]);
	}
}

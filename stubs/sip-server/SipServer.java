/*
 * Stand-in for the operator's SIP server and the far-end phone, which this machine lacks (see
 * README). Run: java stubs/sip-server/SipServer.java <port> <accounts file>; it listens on
 * loopback only. The accounts file holds "user=password" lines.
 * - REGISTER is challenged (401, MD5 digest) and accepted (200) when the password matches, else
 *   403.
 * - A request for a registered account goes on that account's connection, and its answers come
 *   back; for an account that is not registered now it is answered 404.
 * - A request for a number that is no account is answered as the far-end phone: MESSAGE 200 and
 *   the same body comes back from that number; INVITE 180, then after a second 200 with SDP naming
 *   a UDP port that sends every packet back where it came from; BYE and CANCEL 200.
 * - Lines on standard input start requests to a registered account: "message <from> <to> <text>",
 *   "call <from> <to> video|voice", "bye <to>".
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SipServer {
	static final String REALM = "mobiledialer";

	final Map<String, String> accounts = new ConcurrentHashMap<>();
	final Map<String, Connection> registered = new ConcurrentHashMap<>();
	/** Call-ID and CSeq of a forwarded request -> the connection its answers go back on. */
	final Map<String, Connection> transactions = new ConcurrentHashMap<>();
	/** Call-ID -> the echo socket of a far-end call. */
	final Map<String, DatagramSocket> echoes = new ConcurrentHashMap<>();
	/** Registered account -> the last call started from standard input. */
	final Map<String, Message> calls = new ConcurrentHashMap<>();
	final ServerSocket serverSocket;

	public static void main(String[] args) throws Exception {
		SipServer server = new SipServer(Integer.parseInt(args[0]), new File(args[1]));
		new Thread(server::accept).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			server.command(line);
		}
	}

	public SipServer(int port, File accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath())) {
			if (line.contains("=")) {
				accounts.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("SIP server on 127.0.0.1:" + serverSocket.getLocalPort());
	}

	public void accept() {
		try {
			while (true) {
				Connection connection = new Connection(serverSocket.accept());
				new Thread(connection::read).start();
			}
		} catch (IOException e) {
			System.out.println("SIP server stopped");
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		for (Connection connection : registered.values()) {
			connection.socket.close();
		}
	}

	/** A request typed on standard input, towards a registered account. */
	public void command(String line) throws IOException {
		String[] words = line.trim().split(" ", 4);
		Connection to = registered.get(words.length > 1 ? words[words.length > 2 ? 2 : 1] : "");
		if (to == null) {
			System.out.println("no registered account in: " + line);
			return;
		}
		if (words[0].equals("message") && words.length == 4) {
			Message message = request("MESSAGE", words[1], words[2], UUID.randomUUID().toString());
			message.headers.put("Content-Type", "text/plain;charset=UTF-8");
			message.body = new String(words[3].getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
			to.send(message);
		} else if (words[0].equals("call") && words.length == 4) {
			Message invite = request("INVITE", words[1], words[2], UUID.randomUUID().toString());
			invite.headers.put("Content-Type", "application/sdp");
			int port = echo(invite.header("Call-ID"));
			invite.body = words[3].equals("video")
					? sdp(port, "m=video " + port + " RTP/AVP 96", "a=rtpmap:96 H264/90000")
					: sdp(port, "m=audio " + port + " RTP/AVP 0", "a=rtpmap:0 PCMU/8000");
			calls.put(words[2], invite);
			to.send(invite);
		} else if (words[0].equals("bye")) {
			Message invite = calls.remove(words[1]);
			if (invite != null) {
				boolean answered = invite.answer != null;
				Message end = request(answered ? "BYE" : "CANCEL", invite.user("From"), words[1], invite.header("Call-ID"));
				end.headers.put("From", invite.header("From"));
				end.headers.put("To", answered ? invite.answer.header("To") : invite.header("To"));
				to.send(end);
				closeEcho(invite.header("Call-ID"));
			}
		}
	}

	void handle(Connection connection, Message message) throws IOException {
		if (message.isResponse()) {
			Connection origin = transactions.get(message.transaction());
			if (origin != null) {
				if (message.status() >= 200) {
					transactions.remove(message.transaction());
				}
				origin.send(message);
				return;
			}
			Message invite = calls.get(connection.user);
			if (invite != null && message.header("CSeq").endsWith("INVITE") && message.status() >= 200) {
				invite.answer = message;
				Message ack = request("ACK", invite.user("From"), connection.user, invite.header("Call-ID"));
				ack.headers.put("From", invite.header("From"));
				ack.headers.put("To", message.header("To"));
				connection.send(ack);
				if (message.status() >= 300) {
					calls.remove(connection.user);
					closeEcho(invite.header("Call-ID"));
				}
			}
			// Printed once the answer is kept, so a "bye" typed after it ends the answered call.
			System.out.println(connection.user + " answered " + message.startLine);
			return;
		}
		String method = message.startLine.split(" ")[0];
		if (method.equals("REGISTER")) {
			register(connection, message);
			return;
		}
		String target = Message.userOf(message.startLine.split(" ")[1]);
		if (accounts.containsKey(target)) {
			Connection callee = registered.get(target);
			if (callee == null) {
				if (!method.equals("ACK")) {
					connection.send(message.response(404, "Not Found"));
				}
				return;
			}
			if (!method.equals("ACK")) {
				transactions.put(message.transaction(), connection);
			}
			// The request goes on unchanged, with no Via or Record-Route of this server added as
			// an RFC 3261 proxy would add them, so answers find their way back through
			// transactions rather than a Via stack.
			callee.send(message);
		} else {
			farEnd(connection, message, method, target);
		}
	}

	void register(Connection connection, Message message) throws IOException {
		String user = message.user("To");
		String authorization = message.header("Authorization");
		if (authorization == null) {
			Message challenge = message.response(401, "Unauthorized");
			challenge.headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\""
					+ UUID.randomUUID().toString().replace("-", "") + "\", algorithm=MD5");
			connection.send(challenge);
			return;
		}
		String password = accounts.get(user);
		String expected = password == null ? null : md5(md5(user + ":" + REALM + ":" + password) + ":"
				+ param(authorization, "nonce") + ":" + md5("REGISTER:" + param(authorization, "uri")));
		if (expected == null || !expected.equals(param(authorization, "response"))) {
			connection.send(message.response(403, "Forbidden"));
			return;
		}
		// A registration here lasts until an Expires of 0 arrives or the connection closes; the
		// interval a non-zero Expires asks for is not kept, where an RFC 3261 registrar drops a
		// binding once it runs out.
		if ("0".equals(message.header("Expires"))) {
			registered.remove(user, connection);
		} else {
			registered.put(user, connection);
			connection.user = user;
		}
		System.out.println(user + (registered.get(user) == connection ? " registered" : " unregistered"));
		connection.send(message.response(200, "OK"));
	}

	void farEnd(Connection connection, Message message, String method, String number) throws IOException {
		if (method.equals("ACK")) {
			return;
		}
		if (method.equals("INVITE")) {
			connection.send(message.response(180, "Ringing"));
			int port = echo(message.header("Call-ID"));
			final Message ok = message.response(200, "OK");
			ok.headers.put("Content-Type", "application/sdp");
			String media = "";
			for (String line : message.body.split("\r\n")) {
				if (line.startsWith("m=")) {
					String[] parts = line.split(" ", 3);
					media = parts[0] + " " + port + " " + parts[2];
				} else if (line.startsWith("a=rtpmap")) {
					media += "\r\n" + line;
				}
			}
			ok.body = sdp(port, media);
			// The phone rings for a second before it answers, unless the call is cancelled.
			new Thread(() -> {
				try {
					Thread.sleep(1000);
					if (echoes.containsKey(message.header("Call-ID"))) {
						connection.send(ok);
					}
				} catch (Exception e) {
					// the connection is gone
				}
			}).start();
			return;
		}
		if (method.equals("BYE") || method.equals("CANCEL")) {
			closeEcho(message.header("Call-ID"));
		}
		connection.send(message.response(200, "OK"));
		if (method.equals("MESSAGE") && connection.user != null) {
			Message reply = request("MESSAGE", number, connection.user, UUID.randomUUID().toString());
			reply.headers.put("Content-Type", message.header("Content-Type"));
			if (message.header("Content-Disposition") != null) {
				reply.headers.put("Content-Disposition", message.header("Content-Disposition"));
			}
			reply.body = message.body;
			connection.send(reply);
		}
	}

	/** Opens a loopback UDP port that sends each packet back to where it came from. */
	int echo(String callId) throws IOException {
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		echoes.put(callId, socket);
		new Thread(() -> {
			byte[] buffer = new byte[65536];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					socket.send(packet);
				}
			} catch (IOException e) {
				// closed at the end of the call
			}
		}).start();
		return socket.getLocalPort();
	}

	void closeEcho(String callId) {
		DatagramSocket socket = echoes.remove(callId);
		if (socket != null) {
			socket.close();
		}
	}

	Message request(String method, String from, String to, String callId) {
		Message message = new Message(method + " sip:" + to + "@" + REALM + " SIP/2.0");
		message.headers.put("Via", "SIP/2.0/TCP 127.0.0.1;branch=z9hG4bK" + UUID.randomUUID().toString().substring(0, 8));
		message.headers.put("From", "<sip:" + from + "@" + REALM + ">;tag=" + UUID.randomUUID().toString().substring(0, 8));
		message.headers.put("To", "<sip:" + to + "@" + REALM + ">");
		message.headers.put("Call-ID", callId);
		// CSeq is fixed at 2 for BYE and 1 for every other method, where a SIP user agent counts
		// it up by one for each new request in a dialog.
		message.headers.put("CSeq", (method.equals("ACK") || method.equals("CANCEL") ? 1 : method.equals("BYE") ? 2 : 1) + " " + method);
		return message;
	}

	static String sdp(int port, String... media) {
		return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" + String.join("\r\n", media) + "\r\n";
	}

	static String param(String header, String name) {
		for (String part : header.substring(header.indexOf(' ') + 1).split(",")) {
			String[] pair = part.trim().split("=", 2);
			if (pair[0].equals(name)) {
				return pair[1].replace("\"", "");
			}
		}
		return "";
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A SIP message; its text is kept as ISO-8859-1, so a body's bytes pass unchanged. */
	static class Message {
		String startLine;
		final Map<String, String> headers = new LinkedHashMap<>();
		String body = "";
		volatile Message answer;

		Message(String startLine) {
			this.startLine = startLine;
		}

		boolean isResponse() {
			return startLine.startsWith("SIP/2.0");
		}

		int status() {
			return Integer.parseInt(startLine.split(" ")[1]);
		}

		String header(String name) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getKey().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
			return null;
		}

		String user(String name) {
			return userOf(header(name));
		}

		static String userOf(String uri) {
			int start = uri.indexOf("sip:") + 4;
			int end = uri.indexOf('@', start);
			return uri.substring(start, end < 0 ? uri.length() : end);
		}

		String transaction() {
			return header("Call-ID") + " " + header("CSeq").split(" ")[0];
		}

		Message response(int status, String reason) {
			Message response = new Message("SIP/2.0 " + status + " " + reason);
			for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) {
				response.headers.put(name, header(name));
			}
			if (!response.headers.get("To").contains("tag=")) {
				response.headers.put("To", header("To") + ";tag=" + Integer.toHexString(header("Call-ID").hashCode()));
			}
			return response;
		}

		byte[] bytes() {
			StringBuilder text = new StringBuilder(startLine).append("\r\n");
			headers.put("Content-Length", String.valueOf(body.length()));
			for (Map.Entry<String, String> header : headers.entrySet()) {
				text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			return text.append("\r\n").append(body).toString().getBytes(StandardCharsets.ISO_8859_1);
		}

		/** Reads one message, or returns null at the end of the stream. */
		static Message read(InputStream in) throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				head.write(c);
				byte[] b = head.toByteArray();
				int n = b.length;
				if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
					break;
				}
			}
			String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).trim();
			if (c == -1 || text.isEmpty()) {
				return c == -1 ? null : read(in);
			}
			String[] lines = text.split("\r\n");
			Message message = new Message(lines[0]);
			for (int i = 1; i < lines.length; i++) {
				// A header that appears twice keeps only its last value, several Via lines
				// included, which SIP keeps all of; names are matched as written, so a compact
				// form such as l for Content-Length is not recognised and the body is then read as
				// empty.
				message.headers.put(lines[i].substring(0, lines[i].indexOf(':')).trim(), lines[i].substring(lines[i].indexOf(':') + 1).trim());
			}
			String length = message.header("Content-Length");
			byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
			for (int read = 0; read < body.length;) {
				int count = in.read(body, read, body.length - read);
				if (count < 0) {
					return null;
				}
				read += count;
			}
			message.body = new String(body, StandardCharsets.ISO_8859_1);
			return message;
		}
	}

	class Connection {
		final Socket socket;
		final OutputStream out;
		String user;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(Message message) throws IOException {
			out.write(message.bytes());
			out.flush();
		}

		void read() {
			try {
				InputStream in = socket.getInputStream();
				for (Message message; (message = Message.read(in)) != null;) {
					handle(this, message);
				}
			} catch (IOException e) {
				// the account's connection is gone
			}
			if (user != null) {
				registered.remove(user, this);
			}
		}
	}
}

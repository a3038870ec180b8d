/*
 * A singleton SIP user agent over one TCP socket. register, stop, sendMessage, sendFile, call,
 * answerCall and hangUp queue their network work on the single sender thread, while a Reader
 * thread parses incoming traffic with Message.read and passes each message to handle, which also
 * sends. Call state lives in the static callState plus the invite, answer and videoCall fields;
 * both threads read these, and endCall resets them. Outgoing texts and files are stored as message
 * rows first, and pendingMessages ties each later MESSAGE answer to its row's delivery status.
 * Registration results reach the screens through local broadcasts and static status fields.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DatabaseContract;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelDialerConstants;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SIP account: registration, messages and calls over one TCP connection to the "sip_server"
 * of the "MobileDialer" preferences, and its state as the screens read it.
 */
public class SIPProvider {
	private static SIPProvider instance;

	/**
	 * Set by setRegistered and stop; call refuses to dial while it is false.
	 */
	public static boolean registered = false;
	public static String statusMessage;
	/**
	 * Moves READY to CALLING when our INVITE goes out, or READY to RINGING when one arrives, then
	 * to IN_CALL; endCall puts it back to READY.
	 */
	public static CallState callState = CallState.READY;
	/** The UDP socket of a video call's stream, open while the call is. */
	public static DatagramSocket videoSocket;
	/** Where the video stream goes: the address of the SDP answer's video. */
	public static InetSocketAddress remoteVideoAddress;

	public boolean VOIP = true;

	/**
	 * Synchronized so two threads calling it at once still share one instance.
	 */
	public static synchronized SIPProvider getInstance() {
		if (instance == null) {
			instance = new SIPProvider();
		}
		return instance;
	}

	public boolean isRegOK() {
		return registered;
	}

	private static final Configuration configuration = new Configuration();

	public static Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * The services the account offers; the chat shows its file and voice note buttons only with
	 * FILE_TRANSFER.
	 */
	public static class Configuration {
		public boolean FILE_TRANSFER = true;
	}

	/**
	 * ISO-8859-1 maps each byte 0-255 to one char and back, so a String can carry a raw body, such
	 * as a file, without changing its bytes.
	 */
	private static final Charset BYTES = Charset.forName("ISO-8859-1");
	/**
	 * Each row holds a payload type, an rtpmap name and the codec type handed to the video
	 * screens; the first row is codecOf's fallback.
	 */
	private static final String[][] VIDEO_CODECS = { { "96", "H264/90000", "264" },
			{ "97", "H263-1998/90000", "2631998" }, { "34", "H263/90000", "263" } };

	/** Everything that writes to the server runs here, off the main thread, in order. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	/** Call-ID of a MESSAGE sent -> the messages row that follows its answer. */
	private final Map<String, Long> pendingMessages = new ConcurrentHashMap<>();
	private Context context;
	private Socket socket;
	private String user;
	private String password;
	private String domain;
	/**
	 * Next CSeq number; request() uses it and then increments it, so every request of any method
	 * gets a new one.
	 */
	private int cseq = 1;
	/**
	 * Reused by the digest retry and by the unregister, so the server sees them as the same
	 * registration.
	 */
	private String registerCallId;
	/** The INVITE of the call (sent or received), its final answer and whether it is video. */
	private Message invite;
	private Message answer;
	private boolean videoCall;

	/** Connects and registers; DialerService calls it when it starts. */
	public void start(Context context) {
		// Keeps the application context, so holding it in this singleton does not keep the service
		// itself alive.
		this.context = context.getApplicationContext();
		register();
	}

	/** Registers again with the stored "username" and "password". */
	public void register() {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// The credentials are read again on every register, so a changed username or
				// password takes effect on the next call.
				SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
				user = prefs.getString("username", "");
				password = prefs.getString("password", "");
				broadcastWhat(ITelDialerConstants.MODE_LOGIN_ATTEMPT);
				try {
					// An open connection is reused; a missing or closed socket gets a new
					// connection and a new Reader for it.
					if (socket == null || socket.isClosed()) {
						String server = prefs.getString("sip_server", context.getString(R.string.sip_server));
						// The preference has the form "host:port", e.g. "host:5060" gives domain
						// "host" and port 5060.
						domain = server.split(":")[0];
						socket = new Socket(domain, Integer.parseInt(server.split(":")[1]));
						new Thread(new Reader(socket), "SIP").start();
					}
					// Each register call uses a fresh Call-ID; the 401 retry in handleResponse
					// reuses it.
					registerCallId = UUID.randomUUID().toString();
					// The first REGISTER carries no credentials; a 401 with a challenge makes
					// handleResponse send an authorized one.
					send(request("REGISTER", user, registerCallId));
				} catch (IOException e) {
					// A failed connect is reported as not registered, with the server-unreachable
					// text.
					setRegistered(false, context.getString(R.string.server_unreachable));
				}
			}
		});
	}

	/** Unregisters with the server and closes the connection; DialerService calls it when it stops. */
	public void stop() {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// Unregistering (Expires 0) is sent only while registered, but the socket is
				// closed and the logout broadcast either way.
				if (registered) {
					Message unregister = request("REGISTER", user, registerCallId);
					unregister.headers.put("Expires", "0");
					send(unregister);
				}
				// The Reader reports the server as unreachable only while socket still refers to
				// its own connection, and close() clears socket.
				close();
				registered = false;
				broadcastWhat(ITelDialerConstants.MODE_LOGOUT);
			}
		});
	}

	/** Sends a text to number (groupId null) or to each member of a group, as one messages row. */
	public void sendMessage(final String number, final String groupId, final String text) {
		// The row is stored before anything is sent; handleResponse later overwrites its status
		// with 200 or 404 when the server answers.
		final long row = DatabaseContract.getInstance(context).insertMessage(number, groupId, text, 0, -1);
		// A group text goes to each member in turn, each MESSAGE with its own Call-ID but all
		// mapped to this one row, so each member's answer updates the same row.
		final String[] numbers = groupId == null ? new String[] { number }
				: DatabaseContract.getInstance(context).getGroupMembers(groupId);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				for (String to : numbers) {
					Message message = request("MESSAGE", to, UUID.randomUUID().toString());
					message.headers.put("Content-Type", "text/plain;charset=UTF-8");
					// The text is encoded as UTF-8 and the bytes are carried in an ISO-8859-1
					// string, so body.length() counts bytes: "é" becomes two chars, length 2.
					message.body = new String(text.getBytes(Charset.forName("UTF-8")), BYTES);
					// Mapped before the send, so an answer that arrives at once on the Reader
					// thread finds its row.
					pendingMessages.put(message.header("Call-ID"), row);
					send(message);
				}
			}
		});
	}

	/** Sends a file in a MESSAGE; its row reads "[file]:path" and is in transfer until answered. */
	public void sendFile(final String number, final String path) {
		final long row = DatabaseContract.getInstance(context).insertMessage(number, null, "[file]:" + path, 0, 1000);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				Message message = request("MESSAGE", number, UUID.randomUUID().toString());
				message.headers.put("Content-Type", "application/octet-stream");
				// Only the file's name, not its path, goes into Content-Disposition;
				// receiveMessage reads it back from there.
				message.headers.put("Content-Disposition", "attachment; filename=\"" + new File(path).getName() + "\"");
				pendingMessages.put(message.header("Call-ID"), row);
				try {
					// The whole file is read into memory and sent as one body.
					message.body = new String(readAll(new FileInputStream(path)), BYTES);
					send(message);
				} catch (IOException e) {
					// A file that cannot be read drops its mapping and marks the row 404 directly.
					pendingMessages.remove(message.header("Call-ID"));
					DatabaseContract.getInstance(context).setDeliveryStatus(row, 404);
				}
			}
		});
	}

	/** Places a call and opens its screen: the voice call screen, or the ringing video screen. */
	public void call(final String number, final boolean video) {
		// The caller must be registered and idle and must give a non-empty number; otherwise
		// nothing happens, not even a screen.
		if (!registered || callState != CallState.READY || number == null || number.length() == 0) {
			return;
		}
		// Set on the caller's thread before the INVITE is queued, so a second call or an incoming
		// INVITE (answered 486) finds the line busy at once.
		callState = CallState.CALLING;
		Intent screen = video ? new Intent(context, OutgoingVideoCallerAcitivity.class)
				: new Intent(context, CallFrameGUIActivity.class);
		context.startActivity(screen.putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// The new call's fields are set on the sender thread, clearing any answer left
				// from the last call.
				videoCall = video;
				answer = null;
				invite = request("INVITE", number, UUID.randomUUID().toString());
				invite.headers.put("Content-Type", "application/sdp");
				try {
					// A video call offers every row of VIDEO_CODECS; a voice call sends an audio
					// line.
					invite.body = sdp(video ? VIDEO_CODECS : null);
					send(invite);
				} catch (IOException e) {
					// sdp throws only when the video socket cannot be bound, and the call then
					// drops back to READY.
					endCall();
				}
			}
		});
	}

	/** Answers the ringing incoming call. */
	public void answerCall() {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// Checked on the sender thread, so a CANCEL or BYE handled before this runs leaves
				// nothing to answer.
				if (callState != CallState.RINGING) {
					return;
				}
				Message ok = invite.response(200, "OK");
				ok.headers.put("Content-Type", "application/sdp");
				try {
					// A video answer names one codec: the offer's first video payload type if
					// VIDEO_CODECS knows its rtpmap, e.g. offer "RTP/AVP 97 96" with 97 as
					// H263-1998/90000 gives 97, and H264 otherwise.
					ok.body = sdp(videoCall ? new String[][] { codecOf(invite.body) } : null);
					// Kept so inDialog builds a later BYE from this answer's From and To, tag
					// included.
					answer = ok;
					callState = CallState.IN_CALL;
					send(ok);
				} catch (IOException e) {
					endCall();
				}
			}
		});
	}

	/** Ends the call: declines it while it rings here (486), cancels it while it rings there, else BYE. */
	public void hangUp() {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// The end message is built from invite and answer before endCall clears them; in
				// READY no message is sent at all.
				Message end = null;
				if (callState == CallState.RINGING) {
					end = invite.response(486, "Busy Here");
				} else if (callState == CallState.CALLING) {
					end = inDialog("CANCEL");
					// A CANCEL reuses the INVITE's CSeq number with its own method, e.g. "5
					// INVITE" gives "5 CANCEL".
					end.headers.put("CSeq", invite.header("CSeq").split(" ")[0] + " CANCEL");
				} else if (callState == CallState.IN_CALL) {
					end = inDialog("BYE");
				}
				// The call is over here before the other side hears of it.
				endCall();
				if (end != null) {
					send(end);
				}
			}
		});
	}

	/** A request of this call's dialog, from whichever side sent the INVITE. */
	private Message inDialog(String method) {
		// We sent the INVITE when its From user is ours. From and To are then taken from the
		// dialog as they are, or swapped otherwise, so our side is always From.
		boolean outgoing = invite.user("From").equals(user);
		Message request = request(method, outgoing ? invite.user("To") : invite.user("From"), invite.header("Call-ID"));
		// After a final answer the remote tag is in that answer, so the answer is the source of
		// the dialog headers; before one, the INVITE is.
		Message dialog = answer == null ? invite : answer;
		request.headers.put("From", outgoing ? dialog.header("From") : dialog.header("To"));
		request.headers.put("To", outgoing ? dialog.header("To") : dialog.header("From"));
		return request;
	}

	/**
	 * Besides the call state, closes and clears the static video socket and remote video address.
	 */
	private void endCall() {
		callState = CallState.READY;
		invite = null;
		answer = null;
		if (videoSocket != null) {
			videoSocket.close();
			videoSocket = null;
		}
		remoteVideoAddress = null;
	}

	/** Handles what the server sends, on the reading thread. */
	void handle(Message message) {
		// A response's status is its second word and its method the second word of CSeq, e.g.
		// "SIP/2.0 401 Unauthorized" with CSeq "2 REGISTER" gives 401 and "REGISTER".
		if (message.startLine.startsWith("SIP/2.0")) {
			handleResponse(message, Integer.parseInt(message.startLine.split(" ")[1]), message.header("CSeq").split(" ")[1]);
			return;
		}
		String method = message.startLine.split(" ")[0];
		String from = message.user("From");
		if (method.equals("MESSAGE")) {
			// Every MESSAGE is acknowledged with 200 before it is stored.
			send(message.response(200, "OK"));
			receiveMessage(from, message);
		} else if (method.equals("INVITE")) {
			// One call at a time: any INVITE while not READY is refused with 486.
			if (callState != CallState.READY) {
				send(message.response(486, "Busy Here"));
				return;
			}
			invite = message;
			answer = null;
			// Video is decided by the offer having a video media line.
			videoCall = message.body.contains("m=video");
			callState = CallState.RINGING;
			// 180 tells the caller it rings here; the 200 comes later from answerCall.
			send(message.response(180, "Ringing"));
			Intent screen;
			if (videoCall) {
				try {
					// Binds the video socket now so the answer's SDP can carry its port; if it
					// cannot be bound, the call is refused with 488.
					openVideo(message.body);
				} catch (IOException e) {
					send(message.response(488, "Not Acceptable Here"));
					endCall();
					return;
				}
				// The screen gets the codec type of the chosen codec, e.g. "264" for H264/90000.
				screen = new Intent(context, IncomingVideoCallAcitivity.class).putExtra("number", from)
						.putExtra("codec_type", codecOf(message.body)[2]);
			} else {
				screen = new Intent(context, IncomingCallDialogue.class).putExtra("phonenumber", from);
			}
			context.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (method.equals("BYE")) {
			send(message.response(200, "OK"));
			// Any BYE is answered 200, but only one carrying the current call's Call-ID ends the
			// call.
			if (invite != null && invite.header("Call-ID").equals(message.header("Call-ID"))) {
				endCall();
				broadcastFromDialer("call_finish", from);
				broadcastFromDialer("display_status", "Call End");
			}
		} else if (method.equals("CANCEL")) {
			send(message.response(200, "OK"));
			// A CANCEL ends the call only while it still rings here; besides the 200 to the
			// CANCEL, the pending INVITE is closed with 487.
			if (callState == CallState.RINGING && invite.header("Call-ID").equals(message.header("Call-ID"))) {
				send(invite.response(487, "Request Terminated"));
				endCall();
				broadcastFromDialer("stop_dialogue", from);
			}
		} else if (!method.equals("ACK")) {
			// ACK needs no answer; any other unknown method gets 501.
			send(message.response(501, "Not Implemented"));
		}
	}

	private void handleResponse(Message response, int status, String method) {
		if (method.equals("REGISTER")) {
			// A 401 with a challenge is answered by a new REGISTER with the same Call-ID and a
			// Digest Authorization header.
			if (status == 401 && response.header("WWW-Authenticate") != null) {
				Message register = request("REGISTER", user, registerCallId);
				String challenge = response.header("WWW-Authenticate");
				String uri = "sip:" + domain;
				String realm = param(challenge, "realm");
				String nonce = param(challenge, "nonce");
				// response = md5(md5(user:realm:password):nonce:md5("REGISTER:sip:" + domain)), as
				// lowercase hex.
				String digest = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
				register.headers.put("Authorization", "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\""
						+ nonce + "\", uri=\"" + uri + "\", response=\"" + digest + "\", algorithm=MD5");
				send(register);
			} else if (status == 200) {
				setRegistered(true, context.getString(R.string.registered_as, user));
			} else if (status >= 300) {
				setRegistered(false, context.getString(R.string.login_failed));
			}
		} else if (method.equals("MESSAGE")) {
			// A final answer sets the row's status: below 300 becomes 200 and anything else 404,
			// e.g. 202 gives 200 and 480 gives 404.
			Long row = pendingMessages.remove(response.header("Call-ID"));
			if (row != null && status >= 200) {
				DatabaseContract.getInstance(context).setDeliveryStatus(row, status < 300 ? 200 : 404);
			}
		} else if (method.equals("INVITE") && invite != null && status >= 200
				&& invite.header("Call-ID").equals(response.header("Call-ID"))) {
			// Only final answers to the current INVITE get here. Each gets an ACK carrying the
			// answer's From and To, so the remote tag is kept.
			Message ack = request("ACK", invite.user("To"), invite.header("Call-ID"));
			ack.headers.put("From", response.header("From"));
			ack.headers.put("To", response.header("To"));
			send(ack);
			// Only a success answer while still CALLING connects the call; any other final answer
			// ends it after the ACK.
			if (status >= 300 || callState != CallState.CALLING) {
				endCall();
				broadcastFromDialer("call_finish", response.user("To"));
				return;
			}
			// The answer holds the remote tag that inDialog needs for a later BYE.
			answer = response;
			callState = CallState.IN_CALL;
			if (videoCall) {
				try {
					openVideo(response.body);
					// The video screen learns the agreed codec type from the answer's SDP.
					broadcastFromDialer("video_accept", codecOf(response.body)[2]);
				} catch (IOException e) {
					// If the video socket cannot be bound, the connected call is ended with a BYE
					// queued on the sender thread.
					hangUp();
				}
			}
		}
	}

	/** Stores a received MESSAGE as an incoming row; a file is saved under external storage. */
	private void receiveMessage(String from, Message message) {
		String type = message.header("Content-Type");
		String content;
		// Text bodies are turned back from the ISO-8859-1 carrier into their UTF-8 characters; any
		// other body is saved as a file.
		if (type != null && type.startsWith("text/")) {
			content = new String(message.body.getBytes(BYTES), Charset.forName("UTF-8"));
		} else {
			// String.valueOf turns a missing header into "null", which has no filename part, so
			// param gives "" and the name falls back to "received".
			String name = param(String.valueOf(message.header("Content-Disposition")), "filename");
			// getName() keeps only the last path part, e.g. "a/b.jpg" becomes "b.jpg", so the file
			// lands directly in external storage.
			File file = new File(Environment.getExternalStorageDirectory(), name.length() == 0 ? "received" : new File(name).getName());
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(message.body.getBytes(BYTES));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			content = "[file]:" + file.getAbsolutePath();
		}
		// Received rows are stored with status 200.
		DatabaseContract.getInstance(context).insertMessage(from, null, content, 1, 200);
	}

	/** Binds the video socket if needed and takes the remote video address from the SDP. */
	private void openVideo(String sdp) throws IOException {
		// The host is the last word of the c= line, or the server's domain without one, and the
		// port is the second word of m=video, e.g. "m=video 5004 RTP/AVP 96" gives 5004.
		String host = domain;
		int port = 0;
		for (String line : sdp.split("\r\n")) {
			if (line.startsWith("c=")) {
				host = line.substring(line.lastIndexOf(' ') + 1);
			} else if (line.startsWith("m=video")) {
				port = Integer.parseInt(line.split(" ")[1]);
			}
		}
		if (videoSocket == null) {
			// Bound to a system-chosen port (0) on the local address of the SIP connection; later
			// calls reuse the same socket until endCall closes it.
			videoSocket = new DatagramSocket(0, socket.getLocalAddress());
		}
		remoteVideoAddress = new InetSocketAddress(InetAddress.getByName(host), port);
	}

	/** The first video codec of the SDP's media line: payload type, rtpmap and codec type. */
	private static String[] codecOf(String sdp) {
		String payload = "";
		for (String line : sdp.split("\r\n")) {
			if (line.startsWith("m=video")) {
				// The fourth word of m=video is its first payload type. Only that type's rtpmap is
				// checked, and an unknown or missing one falls back to VIDEO_CODECS[0].
				payload = line.split(" ")[3];
			} else if (line.startsWith("a=rtpmap:" + payload + " ")) {
				for (String[] codec : VIDEO_CODECS) {
					if (line.endsWith(" " + codec[1])) {
						return new String[] { payload, codec[1], codec[2] };
					}
				}
			}
		}
		return VIDEO_CODECS[0];
	}

	/** SDP of this end: the video codecs given on the video socket, or a voice line. */
	private String sdp(String[][] codecs) throws IOException {
		String address = socket.getLocalAddress().getHostAddress();
		// The origin and connection lines both use the SIP socket's local address.
		StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address + "\r\nt=0 0\r\n");
		if (codecs == null) {
			// The voice offer is a fixed audio line, and no audio socket is opened for it.
			return sdp.append("m=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n").toString();
		}
		if (videoSocket == null) {
			videoSocket = new DatagramSocket(0, socket.getLocalAddress());
		}
		// E.g. with all VIDEO_CODECS and local port 40000 this gives "m=video 40000 RTP/AVP 96 97
		// 34", followed by one a=rtpmap line per codec.
		sdp.append("m=video ").append(videoSocket.getLocalPort()).append(" RTP/AVP");
		for (String[] codec : codecs) {
			sdp.append(' ').append(codec[0]);
		}
		sdp.append("\r\n");
		for (String[] codec : codecs) {
			sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
		}
		return sdp.toString();
	}

	/**
	 * Copies the status text to the static fields of both classes, then broadcasts the login
	 * result and a registration-state change, in that order, and sends the status.
	 */
	private void setRegistered(boolean isRegistered, String status) {
		registered = isRegistered;
		statusMessage = status;
		ITelMobileDialerGUI.loginStatusText = status;
		ITelMobileDialerGUI.statusMessage = status;
		broadcastWhat(isRegistered ? ITelDialerConstants.MODE_LOGIN_SUCCESSFUL : ITelDialerConstants.MODE_LOGIN_FAILED);
		broadcastWhat(ITelDialerConstants.MODE_REG_STATE);
		ITelMobileDialerGUI.sendStatus(context);
	}

	/**
	 * A local broadcast on the dialpad action, carrying a MODE_ constant under
	 * INTENT_ARG_NAME_WHAT.
	 */
	private void broadcastWhat(int what) {
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(ITelDialerConstants.INTENT_ARG_NAME_WHAT, what);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The single extra's key says what happened; "call_finish" and "stop_dialogue" are the keys
	 * IncomingCallReceiver checks.
	 */
	private void broadcastFromDialer(String key, String value) {
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private Message request(String method, String to, String callId) {
		// REGISTER targets the domain itself ("REGISTER sip:domain SIP/2.0"); other methods target
		// to@domain.
		Message message = new Message(method + " sip:" + (method.equals("REGISTER") ? "" : to + "@") + domain + " SIP/2.0");
		// Each request gets a new Via branch and a new From tag from the first 8 characters of a
		// random UUID; inDialog and the ACK overwrite From and To to stay in the dialog.
		message.headers.put("Via", "SIP/2.0/TCP " + socket.getLocalAddress().getHostAddress() + ";branch=z9hG4bK"
				+ UUID.randomUUID().toString().substring(0, 8));
		message.headers.put("From", "<sip:" + user + "@" + domain + ">;tag=" + UUID.randomUUID().toString().substring(0, 8));
		message.headers.put("To", "<sip:" + to + "@" + domain + ">");
		message.headers.put("Call-ID", callId);
		// E.g. cseq 5 gives "5 INVITE" and leaves 6 for the next request.
		message.headers.put("CSeq", (cseq++) + " " + method);
		message.headers.put("Contact", "<sip:" + user + "@" + socket.getLocalAddress().getHostAddress() + ";transport=tcp>");
		return message;
	}

	/**
	 * Synchronized so messages from the sender and Reader threads never interleave on the socket;
	 * with no socket, the NullPointerException is only printed, like an I/O error.
	 */
	private synchronized void send(Message message) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(message.bytes());
			out.flush();
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares send's lock, so the socket is never closed during a write.
	 */
	private synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Splits at commas and semicolons and matches key suffixes, e.g. "Digest realm=\"r\",
	 * nonce=\"n\"" gives "r" for realm even though that key reads "Digest realm". Quotes are
	 * removed, and "" is returned when the name is absent.
	 */
	private static String param(String header, String name) {
		for (String part : header.split("[,;]")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2 && pair[0].trim().endsWith(name)) {
				return pair[1].replace("\"", "").trim();
			}
		}
		return "";
	}

	/**
	 * Lowercase hex of the MD5 of the text's ISO-8859-1 bytes; the checked exception is rethrown
	 * unchecked.
	 */
	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(BYTES))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 (or 0), then closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** Reads the server's messages until the connection closes. */
	private final class Reader implements Runnable {
		final Socket connection;

		Reader(Socket connection) {
			this.connection = connection;
		}

		@Override
		public void run() {
			try {
				InputStream in = connection.getInputStream();
				// handle runs on this thread, not on the sender thread.
				for (Message message; (message = Message.read(in)) != null;) {
					handle(message);
				}
			} catch (IOException e) {
				// the connection is closed
			}
			// Only the Reader of the current socket reports the loss; a connection that was
			// replaced or closed by close() stays quiet.
			if (socket == connection) {
				close();
				setRegistered(false, context.getString(R.string.server_unreachable));
			}
		}
	}

	/** A SIP message; its text is kept as ISO-8859-1, so a body's bytes pass unchanged. */
	static final class Message {
		final String startLine;
		final Map<String, String> headers = new LinkedHashMap<>();
		String body = "";

		Message(String startLine) {
			this.startLine = startLine;
		}

		/**
		 * Names are matched ignoring case; returns null when the header is absent.
		 */
		String header(String name) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getKey().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
			return null;
		}

		/** The user part of a header's SIP URI, e.g. "5550100" of "<sip:5550100@host>;tag=1". */
		String user(String name) {
			String uri = header(name);
			int start = uri.indexOf("sip:") + 4;
			int end = uri.indexOf('@', start);
			return uri.substring(start, end < 0 ? uri.length() : end);
		}

		Message response(int status, String reason) {
			Message response = new Message("SIP/2.0 " + status + " " + reason);
			// A response copies the request's Via, From, To, Call-ID and CSeq.
			for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) {
				response.headers.put(name, header(name));
			}
			// A To without a tag gets one from the Call-ID's hash, so the 180 and 200 sent for one
			// INVITE carry the same tag.
			if (!header("To").contains("tag=")) {
				response.headers.put("To", header("To") + ";tag=" + Integer.toHexString(header("Call-ID").hashCode()));
			}
			return response;
		}

		byte[] bytes() {
			StringBuilder text = new StringBuilder(startLine).append("\r\n");
			// The body's char count is its byte count, because the text is ISO-8859-1.
			headers.put("Content-Length", String.valueOf(body.length()));
			for (Map.Entry<String, String> header : headers.entrySet()) {
				text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			return text.append("\r\n").append(body).toString().getBytes(BYTES);
		}

		/** Reads one message, or returns null at the end of the stream. */
		static Message read(InputStream in) throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c = 0;
			// Reads one byte at a time until the blank line that ends the head; c stays
			// non-negative unless the stream ends, so c == -1 means no full head arrived.
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) != -1) {
				head.write(c);
			}
			if (c == -1) {
				return null;
			}
			String[] lines = head.toString("ISO-8859-1").trim().split("\r\n");
			// A head made only of blank lines is skipped by reading the next message.
			if (lines[0].length() == 0) {
				return read(in);
			}
			Message message = new Message(lines[0]);
			for (int i = 1; i < lines.length; i++) {
				// Each header is split at its first colon, so a value such as "<sip:a@b>" keeps
				// its own colon.
				int colon = lines[i].indexOf(':');
				message.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
			String length = message.header("Content-Length");
			// The body is exactly Content-Length bytes, or none when that header is missing.
			byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
			for (int read = 0; read < body.length;) {
				int count = in.read(body, read, body.length - read);
				// If the stream ends partway through a body, this is treated like the end of the
				// stream.
				if (count < 0) {
					return null;
				}
				read += count;
			}
			message.body = new String(body, BYTES);
			return message;
		}
	}
}

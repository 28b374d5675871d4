/*
 * Keeps one shared TCP socket to a polling server and speaks a small HTTP/1.1 chunked-response
 * exchange over it by hand. connect opens or reuses the socket and rebuilds the reader and writer.
 * poll sends a GET request and checks the header for chunked encoding. It then reads chunk after
 * chunk, passes each JSON chunk to the registered listener, and writes an acknowledgement back
 * when the listener accepts it. A read timeout becomes the sentinel READ_TIMEOUT, so polling keeps
 * waiting rather than ending. connect must succeed before poll or write, since both use the reader
 * and writer it sets, and close clears all three together.
 */
package com.pelvavia.android.xgcm;

import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.HttpUtil;
import com.pelvavia.android.util.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.http.MalformedChunkCodingException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetPollingManager {
	/**
	 * receiveMessage returns true when the message was handled, and only then does poll send
	 * ACK_RECEIVED back to the server.
	 */
	public interface NotificationListener {
		boolean receiveMessage(JSONObject notification);
	}

	/**
	 * Inner, non-static class, so instances belong to a manager instance; it carries the address
	 * that failed so callers can log or report it.
	 */
	public class ConnectionBrokenException extends IOException {
		private static final long serialVersionUID = 1345L;
		public String brokenUrl = "";

		public ConnectionBrokenException(String url, String error) {
			super(error);
			brokenUrl = url;
		}

		/**
		 * Keeps only the inner exception's message, not the exception itself as cause.
		 */
		public ConnectionBrokenException(String url, Throwable inner) {
			super(inner.getMessage());
			brokenUrl = url;
		}
	}

	private final int CONNECT_TIMEOUT = 5 * 60 * 1000; // 5 minute
	/**
	 * When this read timeout expires, getChunkedSize returns READ_TIMEOUT instead of failing, so a
	 * quiet connection is simply read again.
	 */
	private final int SOCKET_READ_TIMEOUT = 30 * 60 * 1000; // 30 minutes
	private final String CHUNKED_STRING = "Transfer-Encoding: chunked";
	/**
	 * Sentinel from getChunkedSize meaning no data yet; it is negative, so it cannot match a real
	 * chunk size.
	 */
	private final int READ_TIMEOUT = -1;
	private final String NEW_LINE = "\r\n";
	private final String ACK_RECEIVED = "1";

	private static NetPollingManager mInstance = null;
	private Socket mSocket = null;
	private BufferedReader mReader = null;
	private BufferedWriter mWriter = null;
	private NotificationListener mListener = null;

	private NetPollingManager() {

	}

	public synchronized static NetPollingManager instance() {
		if (mInstance == null) {
			mInstance = new NetPollingManager();
		}
		return mInstance;
	}

	public void registerNotificationListener(NotificationListener listener) {
		mListener = listener;
	}

	public boolean connect(String pollingAddress) throws ConnectionBrokenException {
		try {
			LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Begin to connect polling server: "
					+ pollingAddress);

			// A fresh socket gets the read timeout here; the socket made after a half-open
			// detection below sets only TCP_NODELAY.
			if (mSocket == null || mSocket.isClosed()) {
				mSocket = new Socket();
				mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
				mSocket.setTcpNoDelay(true);
			}

			// see whether that the connection still alive
			if (mSocket.isConnected() && !mSocket.isInputShutdown()
					&& !mSocket.isOutputShutdown()) {
				// it's still alive
				LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Reuse opened socket.");

				// Reusing a live socket still wraps its streams in new reader and writer objects,
				// so anything buffered in the previous reader is not carried over.
				mReader = new BufferedReader(new InputStreamReader(mSocket
						.getInputStream()));
				mWriter = new BufferedWriter(new OutputStreamWriter(mSocket
						.getOutputStream(), "UTF8"));

				return true;
			}
			// Connected, but one direction is shut down: the old socket is closed and replaced
			// before a new connect.
			if (mSocket.isConnected()) {
				// half opened connection detected
				LogUtil.error("com.pelvavia.android.push.pushservice.net", "Half open connection detected.");
				close();

				// create the socket again
				mSocket = new Socket();
				mSocket.setTcpNoDelay(true);
			}

			// connect to polling server
			String[] serverEnd = pollingAddress.split(":");
			SocketAddress endPoint = new InetSocketAddress(serverEnd[0],
					Integer.valueOf(serverEnd[1]));
			mSocket.connect(endPoint, CONNECT_TIMEOUT);

			mReader = new BufferedReader(new InputStreamReader(mSocket
					.getInputStream()));
			mWriter = new BufferedWriter(new OutputStreamWriter(mSocket
					.getOutputStream(), "UTF8"));

			LogUtil.debug("com.pelvavia.android.push.pushservice.net.connect",
					"Successfully connected to polling server: "
							+ pollingAddress + ", local port "
							+ mSocket.getLocalPort());

			return true;
		} catch (java.net.NoRouteToHostException e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);

			throw new ConnectionBrokenException(pollingAddress, e);
		} catch (java.net.ConnectException e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);

			throw new ConnectionBrokenException(pollingAddress, e);
		} catch (java.net.SocketException e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);

			// A message containing "Bad file number" also closes the socket, so the next connect
			// builds a new one.
			String err = e.getMessage();
			if (err.contains("Bad file number")) {

				close();
			}

			throw new ConnectionBrokenException(pollingAddress, e);
		} catch (NumberFormatException e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);

			throw new ConnectionBrokenException(pollingAddress, e);
		} catch (IOException e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", e);

			String err = e.getMessage();
			if (err.contains("Bad file number")) {

				close();
			}

			throw new ConnectionBrokenException(pollingAddress, e);
		} catch (Exception e) {
			LogUtil.error("com.pelvavia.android.push.pushservice.net", "error with param: " + pollingAddress, e);

			return false;
		}
	}

	/**
	 * Needs a successful connect first. Returns when the header lacks chunked encoding, or when a
	 * zero-size chunk or end of stream arrives; IO failures propagate to the caller.
	 */
	public void poll(String path) throws IOException {
		LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Begin to poll.");

		// send query string
		write("GET " + path + " HTTP/1.1" + NEW_LINE + NEW_LINE);

		// received header
		String httpHeader = readUntil(mReader, NEW_LINE + NEW_LINE);
		// Plain substring test on the raw header text, so the header must match this spelling and
		// case exactly.
		if (httpHeader.indexOf(CHUNKED_STRING) == -1) {
			// the response is not chunked, ignore this connection here
			LogUtil
					.error("com.pelvavia.android.push.pushservice.net",
							"Encoding is not chucked when poll in NetPollingManager");
			return;
		}

		int chunkSize = getChunkedSize(mReader);

		// Continues on real chunks and on READ_TIMEOUT (-1); a 0 from the terminating chunk or end
		// of stream ends the loop.
		while (chunkSize > 0 || chunkSize == READ_TIMEOUT) {
			if (chunkSize > 0) {
				String chunk = getChunkedData(mReader, chunkSize);
				chunk = chunk.trim();
				JSONObject json = null;
				// Only text framed by braces or brackets is parsed; bracketed text still goes
				// through JSONObject, so a failure lands in the JSONException handler and is
				// logged.
				if ((chunk.startsWith("{") && chunk.endsWith("}"))
						|| (chunk.startsWith("[") && chunk.endsWith("]"))) {
					try {
						json = new JSONObject(chunk);

						// A missing "ack" raises JSONException, so the message is skipped and
						// nothing is acknowledged.
						int ack = json.getInt("ack");

						if (HttpUtil.processAckCode(ack, XgcmPreference
								.instance().getApplicationContext())) {

							boolean successProcessed = false;

							// there is no error, retrieve data
							if (mListener != null) {
								successProcessed = mListener
										.receiveMessage(json);

								if (successProcessed) {
									// send back message ack to server
									write(ACK_RECEIVED);
								}
							}

						}

					} catch (JSONException e) {

						LogUtil.error("com.pelvavia.android.push.pushservice.net", "Error with json:" + json
								+ " and chunck data:" + chunk, e);
					}
				} else {
					LogUtil
							.error(
									"com.pelvavia.android.push.pushservice.net.connect",
									"incorrect data: "
											+ chunk
											+ " when poll message in NetPollingManager");
				}
			}
			chunkSize = getChunkedSize(mReader);
		}

		LogUtil.warn("com.pelvavia.android.push.pushservice.net", "Received end chuck.");
	}

	/**
	 * Flushes before and after writing, so earlier buffered output goes first and this data is
	 * sent at once.
	 */
	public void write(String data) throws IOException {
		LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Write data to socket: " + data);

		mWriter.flush();
		mWriter.write(data);
		mWriter.flush();
	}

	public void close() {
		if (mSocket != null) {
			try {
				// The socket goes first: it ends a read that holds the reader's lock.
				mSocket.close();
				if (mReader != null) {
					mReader.close();
					mReader = null;
				}
				if (mWriter != null) {
					mWriter.close();
					mWriter = null;
				}
			} catch (Exception e) {
				// ignore this warning
				LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
			}
			// Runs even when closing threw, so the next connect always starts from a new socket.
			mSocket = null;
		}

		LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Closed the connection to polling server.");
	}

	public void reconnect(String pollingAddress) throws ConnectionBrokenException {
		close();
		connect(pollingAddress);
	}

	/**
	 * Reads one chunk-size line of hex digits, optionally followed by ';' extensions; for example
	 * "1a;x=y" gives 26. Returns 0 for a null reader or end of stream, and READ_TIMEOUT on a
	 * timeout.
	 */
	private int getChunkedSize(BufferedReader in) throws IOException,
			MalformedChunkCodingException {
		String line = null;

		if (in == null)
			return 0;

		try {
			line = in.readLine();
		} catch (java.net.SocketTimeoutException e) {
			// ignore socket timeout error
			LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
			return READ_TIMEOUT;
		} catch (java.net.SocketException e) {
			LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);

			// A SocketException whose message lacks ETIMEDOUT falls through with line still null,
			// so 0 is returned and the poll ends.
			String eMessage = e.getMessage();
			if (!StrUtil.isEmpty(eMessage)
					&& eMessage.contains("ETIMEDOUT")) {
				return READ_TIMEOUT;
			}
		}

		// the server closed the connection: the poll ends
		if (line == null)
			return 0;

		int separator = line.indexOf(';');
		if (separator < 0)
			separator = line.length();
		try {
			String chunkSizeStr = line.substring(0, separator).trim();
			int chunkSize = Integer.parseInt(chunkSizeStr, 16);

			LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Received chuck, size: " + chunkSize);

			return chunkSize;
		} catch (NumberFormatException e) {
			throw new MalformedChunkCodingException("Bad chunk header");
		}
	}

	/**
	 * Reads whole lines, appending CRLF to each, until the collected length reaches chunkSize,
	 * then cuts to exactly chunkSize characters. Example: size 10 and line {"ack":1} (9
	 * characters) gives 11 characters, cut to 10; the kept trailing CR is removed by trim in poll.
	 */
	private String getChunkedData(BufferedReader buffer, int chunkSize)
			throws IOException {
		if (chunkSize <= 0)
			return "";

		StringBuffer stringBuffer = new StringBuffer("");
		int readSize = 0;
		// After a timeout the inner loop resumes, keeping what was already collected.
		while (readSize < chunkSize) {
			try {
				String line = "";
				while ((line = buffer.readLine()) != null) {
					stringBuffer.append(line + "\r\n");

					readSize = stringBuffer.length();
					if (readSize >= chunkSize) {
						break;
					}
				}
				// the server closed the connection inside the chunk
				if (line == null) {
					throw new java.io.EOFException("Connection closed inside a chunk");
				}
			} catch (java.net.SocketTimeoutException e) {
				// ignore the socket exception
				LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
			} catch (java.net.SocketException e) {

				LogUtil.warn("com.pelvavia.android.push.pushservice.net", e);
				String eMessage = e.getMessage();
				if (!StrUtil.isEmpty(eMessage)
						&& eMessage.contains("ETIMEDOUT")) {
					continue;
				} else {
					throw e;
				}
			}
		}

		return stringBuffer.substring(0, chunkSize);
	}

	/**
	 * Reads lines until the delimiter appears and returns the text before it, or an empty string
	 * if the stream ends first. Because each line gets CRLF appended, the blank line that ends the
	 * headers produces the double CRLF. For example, the lines "HTTP/1.1 200 OK",
	 * "Transfer-Encoding: chunked" and "" yield those two lines joined by CRLF.
	 */
	private String readUntil(BufferedReader buffer, String delimiter)
			throws IOException {
		StringBuffer stringBuffer = new StringBuffer("");
		String line = "";
		String header = "";

		// received at least one delimiter data
		while ((line = buffer.readLine()) != null) {
			stringBuffer.append(line + "\r\n");

			int index = stringBuffer.indexOf(delimiter);
			if (index != -1) {
				header = stringBuffer.substring(0, index);
				break;
			}
		}

		LogUtil.debug("com.pelvavia.android.push.pushservice.net", "Received data: " + header);

		return header;
	}
}

/*
 * Sends form-encoded POST requests over an MIDP HttpConnection on a background thread and parses
 * the pipe- and hash-delimited replies into static buffers that callers poll. submitRequest adds
 * the group id and queues the request in pendingParams. If no request is running, it opens a
 * connection and starts a thread on requestLoop, which writes the parameters, strips the reply
 * down to its HTML body and passes it to parseResponse or parseRecord, then takes the next queued
 * request. Codes 200 and 300 fill recordCache and other codes fill responseFields, which callers
 * read through checkResult, takeResult and takeErrorMessage. readResponse is a second path that
 * reads one length-prefixed reply from dataStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ResponseFetcher implements Runnable {

	/**
	 * Built by the constructor with a back reference to this fetcher; startRequest runs it on its
	 * own thread.
	 */
	public static ConnectionMonitor worker;
	/**
	 * The connection and streams are shared by requestLoop and shutdown, and each closes and nulls
	 * them.
	 */
	public static HttpConnection connection = null;
	public static OutputStream outputStream = null;
	public static OutputStream spareOutput = null;
	public static InputStream inputStream = null;
	public static InputStream dataStream = null;

	public static String url = "";
	public static String sessionKey = "";
	public static String postParams = "";
	public static String requestParams = "";

	/**
	 * hasError is reset on every loop pass, while failed stays set for the caller until
	 * takeErrorMessage clears it.
	 */
	public static boolean hasError = false;
	/**
	 * True while requestLoop is working through the queue; submitRequest starts a new thread only
	 * when it is false.
	 */
	public static boolean busy = false;
	public static boolean failed = false;
	public static boolean cancelled = false;
	public static boolean disconnected = true;

	public static Thread thread;

	public static String statusMessage = "";
	public static String requestCode = "";
	/**
	 * The next record sequence number storeRecord expects; resetSequence sets it to baseSequence.
	 */
	public static int sequence = -99;
	public static int baseSequence = 0;
	public static int cacheSize = 10;
	public static int cacheCount = 0;
	public static char itemSeparator = '#';
	public static char fieldSeparator = '|';
	public static String[] titles;
	public static String[] authors;
	public static String[] dates;
	public static String[] summaries;
	public static String[] names;
	public static String[] thumbnails;
	private static final int POOL_MAX = 10;
	/**
	 * FIFO of POOL_MAX slots in which an empty string marks a free slot, so an empty request can
	 * never be queued.
	 */
	public static String[] pendingParams = { "", "", "", "", "", "", "", "", "", "" };
	public static String[] responseFields;
	static final int FIELD_COUNT = 30;
	/**
	 * Rows of FIELD_COUNT fields, filled front to back by storeRecord and consumed from row 0 by
	 * takeResult.
	 */
	public static String[][] recordCache;
	public static boolean done = false;
	public static boolean strictSequence = true;
	public static String errorMessage = "";
	public static String groupId = "";

	// Creates what the fetcher uses: its worker and the static buffers.
	public ResponseFetcher() {
		// All the arrays are static and are replaced on every construction, so the static helpers
		// need an instance to exist first.
		worker = new ConnectionMonitor();
		worker.session = this;
		titles = new String[cacheSize];
		authors = new String[cacheSize];
		dates = new String[cacheSize];
		summaries = new String[cacheSize];
		names = new String[cacheSize];
		thumbnails = new String[cacheSize];
		responseFields = new String[FIELD_COUNT];
		recordCache = new String[cacheSize][FIELD_COUNT];
		clearBuffers();
	}

	/**
	 * Every slot gets "" rather than null because the checks elsewhere call equals("") on them;
	 * queued requests are dropped too.
	 */
	public static void clearBuffers() {
		for (int f = 0; f < cacheSize; ++f) {
			names[f] = "";
			thumbnails[f] = "";
			titles[f] = "";
			authors[f] = "";
			pendingParams[f] = "";
			dates[f] = "";
			summaries[f] = "";
			for (int n = 0; n < FIELD_COUNT; ++n) {
				recordCache[f][n] = "";
				responseFields[n] = "";
			}
		}
	}

	public static void resetSequence() {
		sequence = baseSequence;
	}

	public static int getSequence() {
		return sequence;
	}

	public void stopWorker() {
		worker.stopped = true;
		if (worker.thread != null) worker.thread = null;
	}

	/**
	 * Setting cancelled and nulling thread make a running requestLoop fail its next check and
	 * return. Close errors are ignored, and the sequence and buffers are reset in every case.
	 */
	public void shutdown() {
		try {
			cancelled = true;
			worker.stopped = true;
			if (worker.thread != null) worker.thread = null;
			if (thread != null) thread = null;
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
			busy = false;
		} catch (Exception ex) {}
		sequence = -99;
		clearBuffers();
	}

	/**
	 * Replaces the worker's thread with a new one and starts it, after storing the gid-prefixed
	 * parameters.
	 */
	public void startRequest(String params, int timeoutSeconds) {
		requestParams = "gid=" + groupId + "&" + params;
		worker.thread = null;
		worker.setTimeoutSeconds(timeoutSeconds);
		worker.thread = new Thread(worker);
		worker.stopped = false;
		worker.thread.start();
	}

	/**
	 * On failure only hasError is set and connection may stay null; requestLoop then hits the null
	 * and reports a connection error.
	 */
	public void openConnection() {
		try {
			strictSequence = true;
			connection = (HttpConnection)Connector.open(url);

			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (IOException e) {
			statusMessage = "Connection error.\nPlease try again";
			hasError = true;
		} catch (Exception e) {
			statusMessage = "Connection error.\nPlease try again";
			hasError = true;
		}
	}

	/**
	 * Takes the first free slot and returns false when all ten slots are full.
	 */
	public static boolean enqueue(String input) {
		for (int n = 0; n < POOL_MAX; ++n) if (pendingParams[n].equals("")) {
			pendingParams[n] = input;
			return true;
		}
		return false;
	}

	/**
	 * Shifts every entry one slot left, so ["a","b",""...] returns "a" and leaves ["b","",...]; an
	 * empty queue returns "".
	 */
	public static String dequeue() {
		String output = null;
		if (!pendingParams[0].equals("")) {
			output = pendingParams[0];
			for (int n = 1; n < POOL_MAX; ++n) pendingParams[n - 1] = pendingParams[n];
			pendingParams[POOL_MAX - 1] = "";
		} else output = "";
		return output;
	}

	public static boolean hasPending() {
		if (!pendingParams[0].equals("")) return true;
		return false;
	}

	/**
	 * Clears the previous error state so that checkResult does not report the old failure for this
	 * request.
	 */
	public void submitRequest(String request) {
		cancelled = false;
		failed = false;
		errorMessage = "";
		statusMessage = "";

		request = "gid=" + groupId + "&" + request;
		responseFields = new String[FIELD_COUNT];
		for (int n = 0; n < FIELD_COUNT; ++n) responseFields[n] = "";

		// When a request is already running, the new one is only queued and requestLoop picks it up
		// later. A full queue drops it silently.
		if (enqueue(request)) {
			if (!busy) {
				busy = true;
				openConnection();
				// Takes the oldest queued request, which is sent by the thread started below.
				postParams = dequeue();
				thread = null;
				inputStream = null;
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	/**
	 * Drops the four leading characters that requestLoop adds as the request code plus '|'. For
	 * "200|200|5|x|#", the rest is "200|5|x|#". The first field "200" switches on record mode, and
	 * '#' then gives parseRecord("200|5|x|"). Any status other than 200 stops parsing, and text
	 * after the last '#' is ignored.
	 */
	public final void parseResponse(String input, String code) {
		String token = "";
		int length = 0;

		input = input.substring(4, input.length());
		length = input.length();
		boolean inRecords = false;
		for (int n = 0; n < length; ++n)
			if ((input.charAt(n) == itemSeparator) && inRecords) {
				parseRecord(code + "|" + token);
				token = "";
			}
			else if ((input.charAt(n) == fieldSeparator) && (!inRecords)) {
				if (token.equals("200")) inRecords = true;
				else break;
				token = "";
			} else token = token + input.charAt(n);
	}

	// parse record content for field list item
	public final void parseRecord(String input) {
		// A field is saved only when a '|' follows it, so text after the last '|' is lost. More
		// than FIELD_COUNT fields, or a non-numeric first field, throws.
		int length = input.length();
		int nField = 0;
		String token = "";
		String[] fields = new String[FIELD_COUNT];
		for (int n = 0; n < FIELD_COUNT; ++n) fields[n] = "";
		for (int n = 0; n < length; ++n) {
			if (input.charAt(n) == fieldSeparator) {
				fields[nField] = token;
				token = "";
				++nField;
			} else token = token + input.charAt(n);
		}
		if ((Integer.parseInt(fields[0]) == 200) || (Integer.parseInt(fields[0]) == 300))
			storeRecord(fields);
		else responseFields = fields;
	}

	/**
	 * Returns 1 when data is ready, -1 when the request failed, and 0 while it is still pending.
	 * Codes 200 and 300 look at the head of the cache, and all other codes look at responseFields.
	 */
	public static int checkResult(int requestId) {
		if ((requestId == 200) || (requestId == 300)) {
			if (!recordCache[0][0].equals("")) return 1;
			else if (failed) return -1;
			else return 0;
		}
		if (!responseFields[0].equals("")) return 1;
		else if (failed) return -1;
		return 0;
	}

	/**
	 * Clearing failed here stops checkResult from reporting -1 again for the same error.
	 */
	public static String takeErrorMessage() {
		String msg = errorMessage;
		failed = false;
		errorMessage = "";
		return msg;
	}

	/**
	 * Returns the cache head and shifts the other rows up with a blank row at the end, or hands
	 * over responseFields and replaces it. If no data is ready, the row is all empty strings.
	 */
	public static String[] takeResult(int requestId) {
		int n;
		String[] fields = new String[FIELD_COUNT];
		for (n = 0; n < FIELD_COUNT; ++n) fields[n] = "";
		if ((requestId == 200) || (requestId == 300)) {
			if (!recordCache[0][0].equals("")) {
				fields = recordCache[0];
				for (n = 1; n < cacheSize; ++n) recordCache[n - 1] = recordCache[n];
				recordCache[cacheSize - 1] = new String[FIELD_COUNT];
				for (n = 0; n < FIELD_COUNT; ++n) recordCache[cacheSize - 1][n] = "";
				if (cacheCount++ > cacheSize) cacheCount = cacheSize;
			} else for (n = 0; n < FIELD_COUNT; ++n) fields[n] = "";
		}
		else {
			fields = responseFields;
			responseFields = new String[FIELD_COUNT];
			for (n = 0; n < FIELD_COUNT; ++n) responseFields[n] = "";

		}
		return fields;
	}

	/**
	 * Stores into the first empty row. With strictSequence, a record is dropped unless its second
	 * field equals sequence: with sequence 3, record "3" is stored and sequence becomes 4, then
	 * record "5" is dropped. The record is also lost when every row is full.
	 */
	public static void storeRecord(String[] record) {
		for (int n = 0; n < cacheSize; ++n) {
			if (!recordCache[n][0].equals("")) continue;
			if (strictSequence) if
				(sequence != Integer.parseInt(record[1])) return;
			++sequence;
			if (cacheCount-- < 0) cacheCount = 0;
			recordCache[n] = record;
			break;
		}
	}

	/**
	 * Used on postParams: "gid=7&code=200" yields "200".
	 */
	public static String extractParam(String request) {
		int length = request.length();
		int start = 0;
		int end = 0;
		// Returns the text after the last '=' that comes before the first '|'. Example:
		// "code=200|x" gives "200", and "code=200" gives "200" too.
		for (int n = 0; n < length; ++n) if (request.charAt(n) == fieldSeparator || n + 1 == length) {
			end = request.charAt(n) == fieldSeparator ? n : length;
			break;
		} else if (request.charAt(n) == '=') start = n + 1;
		return request.substring(start, end);
	}

	/**
	 * Returns the text between the HTML/BODY open and close tags. For
	 * "<HTML><BODY>200|x</BODY></HTML>", start is 12 and end is 17, giving "200|x".
	 */
	public static String extractBody(String xml) {
		int length = xml.length();
		int start = 0;
		int end = 0;
		String node = "";
		for (int n = 0; n < length; ++n)
			// get start tag
			if (xml.charAt(n) == '<') {
				// look for body
				node = xml.substring(n, n + 12);
				if (node.equals("<HTML><BODY>")) {
					// Jumps over the rest of the opening tag so that its inner '<' is not scanned
					// again; n + 2 is then the first body character.
					n += 10;
					// record start of response fields
					start = n + 2;
				}
				// record end of response fields
				else if (xml.substring(n, n + 14).equals("</BODY></HTML>")) {
					end = n;
					break;
				}
			}
		return xml.substring(start, end);
	}

	/**
	 * Each pass sends one request over the connection opened beforehand. The thread and cancelled
	 * checks come after every blocking step so that shutdown or a newer thread makes this one
	 * quit. Early returns still run the finally block that closes the connection.
	 */
	public final void requestLoop() {
		Thread current = Thread.currentThread();
		do {
			hasError = false;
			busy = true;
			try {
				if (current != thread) return;
				if (cancelled) return;
				try {
					outputStream = connection.openOutputStream();
					if (current != thread) return;
					if (cancelled) return;
					if (postParams != null) {
						requestCode = extractParam(postParams);
						System.out.println("url:" + url);
						outputStream.write(postParams.getBytes("UTF-8"));
						System.out.println("params: " + postParams);
					}
				} catch (IOException e) {
					statusMessage = "No connection available. Try again.";
				} finally {
					try {
						if (outputStream != null) outputStream.close();
					} catch (IOException e) {} finally {
						outputStream = null;
					}
				}
				if (current != thread) return;
				if (cancelled) return;

				// Blocks until the server answers.
				int resp = connection.getResponseCode();
				System.out.println("response:" + resp);

				if (resp != HttpConnection.HTTP_OK) {
					statusMessage = "Connection error. Please try again";
					hasError = true;
				} else {
					statusMessage = "Downloading. Please wait";
					inputStream = connection.openInputStream();
					if (current != thread) return;
					if (cancelled) return;
					if (inputStream != null) {
						try {
							StringBuffer inbuf = new StringBuffer();
							int ch;
							while ((ch = inputStream.read()) != -1)
								inbuf.append((char)ch);

							System.out.println("response:" + inbuf + ":");
							// The request code is put in front again so that parseResponse and
							// parseRecord see the code as their first field.
							String response = requestCode + "|" + extractBody(inbuf.toString());

							// Any exception here, including a non-numeric request code, is reported
							// by the catch below as the out-of-memory message.
							if ((Integer.parseInt(requestCode) == 200) || (Integer.parseInt(requestCode) == 300))
								parseResponse(response, requestCode);
							else parseRecord(response);
							statusMessage = "Retrieving data. Please wait";
							if (current != thread) return;
							if (cancelled) return;

						} catch (Exception e) {
							statusMessage = "Out of memory. Close the application and try again.";
							hasError = true;
						}
					} else {
						statusMessage = "Server connection error. Please try again.";
						hasError = true;
					}
				}

			} catch (IOException e) {
				statusMessage = "Connection error. Please try again";
				hasError = true;
			}
			catch (Exception e) {
				statusMessage = "Connection error. Please try again";
				hasError = true;
			}
			finally {
				try {
					if (connection != null) {
						connection.close();
						connection = null;
					}
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
					if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}
				} catch (Exception e) {}
			}
			if (current != thread) return;
			if (cancelled) return;
			// Errors are handed to the caller through failed and errorMessage, and statusMessage
			// is cleared.
			if (hasError) {
				failed = hasError;
				errorMessage = statusMessage;
				statusMessage = "";
			}
			done = true;
			System.gc();
			// After a one-second pause the next queued request gets a new connection, and the loop
			// repeats while busy stays true.
			if (!cancelled) if (hasPending()) {
				postParams = dequeue();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
				// shutdown() during the pause nulls thread, so no connection is left open
				if (current == thread) openConnection();
			} else busy = false;
		} while (busy);
	}

	// reads a response prefixed with its 4-byte length from dataStream
	public final synchronized void readResponse() {
		try {
			byte[] data = new byte[4];
			int got = 0, count;
			while (got < 4 && (count = dataStream.read(data, got, 4 - got)) > 0) got += count;

			// A stream that ends early leaves the remaining header bytes at zero. A length of zero
			// or less parses nothing and leaves done unchanged.
			int dataLength = readInt(data);
			if (dataLength > 0) {
				data = readBytes(dataStream, dataLength);
				String response = new String(data);
				String body = extractBody(response);
				// Here the request code comes from the body's first field, not from the sent
				// parameters.
				int nSepDelim = body.indexOf('|');

				if (nSepDelim != -1) {
					requestCode = body.substring(0, nSepDelim);
					response = requestCode + "|" + body.substring(nSepDelim + 1);

					if ((Integer.parseInt(requestCode) == 200) || (Integer.parseInt(requestCode) == 300))
						parseResponse(response, requestCode);
					else parseRecord(response);
				}
				done = true;
			}
		} catch (Exception ex) {
			// Any failure, including a parse error, marks the request failed and shuts everything
			// down.
			failed = true;
			errorMessage = "Connection error. Please try again";
			done = true;
			shutdown();
		}
	}

	// reads up to length bytes, growing the buffer only as data arrives
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			// Reads at most 1024 bytes per call and stops early at end of stream, so the result
			// can be shorter than length.
			int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count == -1) break;
			out.write(chunk, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	// convert big-endian byte array to integer
	public static int readInt(byte[] input) {
		// Masking with 0xFF keeps negative bytes from sign-extending; {0,0,1,2} gives 258.
		return (((input[0] & 0xFF) << 8 | input[1] & 0xFF) << 8 |
			   input[2] & 0xFF) << 8 | input[3] & 0xFF;
	}

	/**
	 * Entry point for the thread that submitRequest starts.
	 */
	public void run() {
		requestLoop();
	}

}

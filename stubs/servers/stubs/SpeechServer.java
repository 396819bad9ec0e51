/*
 * Stand-in for the speech synthesis server (text-to-speech API) used because that server, a voice
 * renderer, can't be had here. It checks the request as the real API would (APIKEY query
 * parameter, SSML body with text) and answers with computed audio: 16 kHz mono 16-bit big-endian
 * linear PCM, one short tone per character whose pitch follows the character code, so the length
 * of the sound follows the text.
 *
 * Start from the project root:  java stubs/servers/stubs/SpeechServer.java [port]   (default 18081)
 * Tests call SpeechServer.start(port). It binds 127.0.0.1 only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SpeechServer {

  /** Path of the text-to-speech API. */
  static final String PATH = "/aiTalk/v1/textToSpeech";

  /** Sampling rate of the returned PCM. */
  static final int SAMPLE_RATE = 16000;

  /** Samples per character (50 ms). */
  static final int SAMPLES_PER_CHAR = 800;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
    start(port);
    System.out.println("SpeechServer listening on http://127.0.0.1:" + port + PATH);
  }

  /** Binds 127.0.0.1:port, starts the server and returns it (stop it with stop(0)). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext(PATH, SpeechServer::handle);
    server.start();
    return server;
  }

  static void handle(HttpExchange ex) throws IOException {
    try {
      byte[] request = ex.getRequestBody().readAllBytes();
      if (!hasApiKey(ex.getRequestURI().getRawQuery())) {
        sendError(ex, 401, "policyException", "POLSLA009",
            "Unable to perform ApiKey based Authentication");
        return;
      }
      String text = ssmlText(request);
      if (text == null || text.trim().isEmpty()) {
        sendError(ex, 400, "serviceException", "SVC0002", "Invalid input: SSML with text required");
        return;
      }
      byte[] pcm = synthesize(text);
      ex.getResponseHeaders().set("Content-Type", "audio/L16");
      ex.sendResponseHeaders(200, pcm.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(pcm);
      }
    } finally {
      ex.close();
    }
  }

  /** True when the query has a non-empty APIKEY parameter. */
  static boolean hasApiKey(String query) {
    if (query == null) {
      return false;
    }
    for (String pair : query.split("&")) {
      if (pair.startsWith("APIKEY=") && pair.length() > "APIKEY=".length()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Text content of an SSML document (tags stripped, entities resolved by the XML parser), or
   * null when the body is not XML with a speak root element.
   */
  static String ssmlText(byte[] body) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // No DOCTYPE, so the parser never fetches anything from outside.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
      if (!"speak".equals(doc.getDocumentElement().getNodeName())) {
        return null;
      }
      return doc.getDocumentElement().getTextContent();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * One tone of SAMPLES_PER_CHAR samples per character (silence for white space). The frequency
   * is 200 Hz plus 10 Hz per step of the character code modulo 64; each tone fades in and out to
   * avoid clicks. Samples are written big-endian.
   */
  static byte[] synthesize(String text) {
    int[] chars = text.codePoints().toArray();
    ByteBuffer buf = ByteBuffer.allocate(chars.length * SAMPLES_PER_CHAR * 2); // big-endian
    int fade = SAMPLES_PER_CHAR / 10;
    for (int c : chars) {
      double freq = 200 + 10 * (c % 64);
      for (int i = 0; i < SAMPLES_PER_CHAR; i++) {
        double env = Math.min(1.0, Math.min(i, SAMPLES_PER_CHAR - 1 - i) / (double) fade);
        double s = Character.isWhitespace(c) ? 0 : Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE);
        buf.putShort((short) Math.round(8000 * env * s));
      }
    }
    return buf.array();
  }

  /** JSON error reply shaped {"requestError":{kind:{"messageId":..,"text":..}}}. */
  static void sendError(HttpExchange ex, int status, String kind, String messageId, String text)
      throws IOException {
    byte[] json = ("{\"requestError\":{\"" + kind + "\":{\"messageId\":\"" + messageId
        + "\",\"text\":\"" + text + "\"}}}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, json.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(json);
    }
  }
}

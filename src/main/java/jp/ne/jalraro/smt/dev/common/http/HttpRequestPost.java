/*
 * Reports POST and writes the body's bytes, with its Content-Type header when one is set, before
 * the response is read. A null body sends nothing, and a body with null data sends an empty
 * payload. The stream is closed in finally, so a failed write still releases it.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POSTリクエスト。ボディをそのContent-Typeで送信する。
 */
public class HttpRequestPost extends HttpRequestBase {

  /** 送信するボディ */
  private final RestApiBody body;

  /**
   * コンストラクタ。
   * 
   * @param body 送信するボディ（nullならボディなし）
   */
  public HttpRequestPost(RestApiBody body) {
    this.body = body;
  }

  @Override
  public String getMethod() {
    return "POST";
  }

  @Override
  public void sendRequestParameter(HttpURLConnection connection) throws IOException {
    if (body == null) {
      return;
    }
    // Must come before getOutputStream, which HttpURLConnection refuses while doOutput is false.
    connection.setDoOutput(true);
    if (body.getContentType() != null) {
      connection.setRequestProperty(RestApiClientImpl.CONTENT_TYPE, body.getContentType());
    }
    byte[] data = body.getBodyData() != null ? body.getBodyData() : new byte[0];
    OutputStream output = connection.getOutputStream();
    try {
      output.write(data);
      output.flush();
    } finally {
      output.close();
    }
  }
}

/*
 * Reports GET as the method and writes nothing before the response is read, so the request carries
 * no body.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.net.HttpURLConnection;

/**
 * GETリクエスト。ボディは送らない。
 */
public class HttpRequestGet extends HttpRequestBase {

  @Override
  public String getMethod() {
    return "GET";
  }

  @Override
  public void sendRequestParameter(HttpURLConnection connection) {
    // 送信するボディなし。接続は応答の読み込み時に行われる。
  }
}

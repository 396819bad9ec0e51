/*
 * Reuses POST's body handling unchanged and differs only in reporting PUT as the method name.
 */
package jp.ne.jalraro.smt.dev.common.http;

/**
 * PUTリクエスト。ボディはPOSTと同じくそのContent-Typeで送信する。
 */
public class HttpRequestPut extends HttpRequestPost {

  /**
   * コンストラクタ。
   * 
   * @param body 送信するボディ（nullならボディなし）
   */
  public HttpRequestPut(RestApiBody body) {
    super(body);
  }

  @Override
  public String getMethod() {
    return "PUT";
  }
}

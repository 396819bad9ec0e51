package jp.ne.jalraro.smt.dev.common.http.response;

import jp.ne.jalraro.smt.dev.common.http.RestApiBody;

/**
 * API実行結果。レスポンスヘッダとボディを保持する。
 */
public class RestApiResponse {

  /** レスポンスヘッダ */
  private RestApiResponseHeader responseHeader;

  /** レスポンスボディ */
  private RestApiBody responseBody;

  /**
   * レスポンスヘッダを取得する。
   * 
   * @return レスポンスヘッダ
   */
  public RestApiResponseHeader getResponseHeader() {
    return responseHeader;
  }

  /**
   * レスポンスヘッダを設定する。
   * 
   * @param responseHeader レスポンスヘッダ
   */
  public void setResponseHeader(RestApiResponseHeader responseHeader) {
    this.responseHeader = responseHeader;
  }

  /**
   * レスポンスボディを取得する。
   * 
   * @return レスポンスボディ
   */
  public RestApiBody getResponseBody() {
    return responseBody;
  }

  /**
   * レスポンスボディを設定する。
   * 
   * @param responseBody レスポンスボディ
   */
  public void setResponseBody(RestApiBody responseBody) {
    this.responseBody = responseBody;
  }
}

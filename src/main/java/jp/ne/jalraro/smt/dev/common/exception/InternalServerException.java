package jp.ne.jalraro.smt.dev.common.exception;

import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

/**
 * サーバが異常応答（400以上）を返したときの内部例外。応答のヘッダとボディを保持する。
 * SDK内部で使い、呼び出し元へはServerExceptionに変換して返す。
 */
public class InternalServerException extends Exception {

  /** エラーコード（"01"：400、"02"：401、"05"：403、"06"：その他 など） */
  private String errorCode;

  /** サーバの応答（応答を受け取る前の失敗ならnull） */
  private RestApiResponse response;

  /**
   * コンストラクタ。エラーコードと応答は後から設定する。
   */
  public InternalServerException() {
    super();
  }

  /**
   * コンストラクタ。
   * 
   * @param errorCode エラーコード
   * @param message メッセージ
   * @param cause 原因となった例外
   */
  public InternalServerException(String errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * エラーコードを取得する。
   * 
   * @return エラーコード
   */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * エラーコードを設定する。
   * 
   * @param errorCode エラーコード
   */
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * サーバの応答を取得する。
   * 
   * @return 応答
   */
  public RestApiResponse getResponse() {
    return response;
  }

  /**
   * サーバの応答を設定する。
   * 
   * @param response 応答
   */
  public void setResponse(RestApiResponse response) {
    this.response = response;
  }
}

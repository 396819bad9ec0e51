package jp.ne.jalraro.smt.dev.common.exception;

/**
 * クライアント側（通信・入出力）で発生した例外。
 */
public class SdkException extends Exception {

  /** エラーコード（"03"：入出力エラー、"04"：通信エラー など） */
  private final String errorCode;

  /**
   * コンストラクタ。
   * 
   * @param errorCode エラーコード
   * @param message メッセージ
   * @param cause 原因となった例外
   */
  public SdkException(String errorCode, String message, Throwable cause) {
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
}

package jp.ne.jalraro.smt.dev.common.exception;

/**
 * サーバから異常応答が返されたことを呼び出し元へ知らせる例外。
 * メッセージはサーバのエラー応答の本文から取る。
 */
public class ServerException extends Exception {

  /** エラーコード（InternalServerExceptionのものを引き継ぐ） */
  private final String errorCode;

  /**
   * コンストラクタ。
   * 
   * @param errorCode エラーコード
   * @param message サーバのエラーメッセージ
   * @param cause 原因となった例外
   */
  public ServerException(String errorCode, String message, Throwable cause) {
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

package jp.ne.jalraro.smt.dev.common.http;

/**
 * リクエスト・レスポンスのボディ。Content-Typeとボディのバイト列を保持する。
 */
public class RestApiBody {

  /** Content-Type */
  private String contentType;

  /** ボディデータ */
  private byte[] bodyData;

  /**
   * Content-Typeを取得する。
   * 
   * @return Content-Type（未設定ならnull）
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Content-Typeを設定する。
   * 
   * @param contentType Content-Type
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * ボディデータを取得する。
   * 
   * @return ボディのバイト列
   */
  public byte[] getBodyData() {
    return bodyData;
  }

  /**
   * ボディデータを設定する。
   * 
   * @param bodyData ボディのバイト列
   */
  public void setBodyData(byte[] bodyData) {
    this.bodyData = bodyData;
  }
}

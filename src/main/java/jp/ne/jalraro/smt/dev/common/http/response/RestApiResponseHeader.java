/*
 * Holds a response's HTTP status code, fixed at construction, and a mutable map from received
 * header name to a list of values. In RestApiClientImplTest, putIsSentAsPut reads a header echoed
 * by its server back out of this map.
 */
package jp.ne.jalraro.smt.dev.common.http.response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * レスポンスのステータスコードとヘッダ情報。
 */
public class RestApiResponseHeader {

  /** HTTPステータスコード */
  private final int responseCode;

  /**
   * ヘッダ情報（ヘッダ名→値のリスト）。HttpURLConnectionはステータス行をキーnullで返すため、
   * nullキーを許すHashMapを使う。
   */
  private final Map<String, List<String>> headerInfo = new HashMap<String, List<String>>();

  /**
   * コンストラクタ。
   * 
   * @param responseCode HTTPステータスコード
   */
  public RestApiResponseHeader(int responseCode) {
    this.responseCode = responseCode;
  }

  /**
   * HTTPステータスコードを取得する。
   * 
   * @return ステータスコード
   */
  public int getResponseCode() {
    return responseCode;
  }

  /**
   * ヘッダ情報を取得する。返すマップは変更可能で、RestApiClientImplが受信ヘッダを書き込む。
   * 
   * @return ヘッダ情報
   */
  public Map<String, List<String>> getHeaderInfo() {
    return headerInfo;
  }
}

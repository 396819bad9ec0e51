/*
 * Holds the request URL, fixed at construction and including any query string. It also holds a
 * mutable map from header name to a list of values. Callers put entries into the returned map, as
 * AiTalkTextToSpeech does for Accept, instead of going through setters.
 */
package jp.ne.jalraro.smt.dev.common.http.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * リクエストの宛先URLと追加ヘッダ情報。
 */
public class RestApiRequestHeader {

  /** リクエストURL */
  private final String url;

  /** 追加ヘッダ情報（ヘッダ名→値のリスト） */
  private final Map<String, List<String>> headerInfo = new HashMap<String, List<String>>();

  /**
   * コンストラクタ。
   * 
   * @param url リクエストURL（クエリパラメータを含む）
   */
  public RestApiRequestHeader(String url) {
    this.url = url;
  }

  /**
   * リクエストURLを取得する。
   * 
   * @return リクエストURL
   */
  public String getUrl() {
    return url;
  }

  /**
   * 追加ヘッダ情報を取得する。返すマップは変更可能で、追加した値がリクエストに載る。
   * 
   * @return ヘッダ情報
   */
  public Map<String, List<String>> getHeaderInfo() {
    return headerInfo;
  }
}

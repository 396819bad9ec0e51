package jp.ne.jalraro.smt.dev.common.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTPリクエストの種別ごとの処理の基底クラス。
 */
public abstract class HttpRequestBase {

  /**
   * HTTPメソッド名を取得する。
   * 
   * @return "GET"、"POST" などのメソッド名
   */
  public abstract String getMethod();

  /**
   * 接続にリクエストパラメータ（ボディ等）を送信する。応答の読み込み前に呼ばれる。
   * 
   * @param connection 送信先の接続
   * @throws IOException 送信失敗
   */
  public abstract void sendRequestParameter(HttpURLConnection connection) throws IOException;
}

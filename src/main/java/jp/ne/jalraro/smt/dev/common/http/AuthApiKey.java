package jp.ne.jalraro.smt.dev.common.http;

/**
 * APIキーを保持するクラス。アプリ起動時に一度設定し、各APIリクエストに付与する。
 */
public final class AuthApiKey {

  /** APIキー */
  private static String apiKey = null;

  /**
   * APIキーを設定する。
   * 
   * @param key APIキー
   */
  public static void initializeAuth(String key) {
    apiKey = key;
  }

  /**
   * 設定済みのAPIキーを取得する。
   * 
   * @return APIキー（未設定ならnull）
   */
  public static String getApiKey() {
    return apiKey;
  }
}

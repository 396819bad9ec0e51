package jp.ne.jalraro.smt.dev.common.http;

import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

/**
 * REST APIを呼び出すクライアントのインターフェース。
 */
public interface RestApiClient {

  /**
   * GETリクエストを送信する。
   * 
   * @param headerInfo リクエストヘッダ情報（URLと追加ヘッダ）
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestGetApi(RestApiRequestHeader headerInfo)
      throws SdkException, InternalServerException;

  /**
   * DELETEリクエストを送信する。
   * 
   * @param headerInfo リクエストヘッダ情報（URLと追加ヘッダ）
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestDeleteApi(RestApiRequestHeader headerInfo)
      throws SdkException, InternalServerException;

  /**
   * POSTリクエストを送信する。
   * 
   * @param headerInfo リクエストヘッダ情報（URLと追加ヘッダ）
   * @param body 送信するボディ
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestPostApi(RestApiRequestHeader headerInfo,
      RestApiBody body) throws SdkException, InternalServerException;

  /**
   * PUTリクエストを送信する。
   * 
   * @param headerInfo リクエストヘッダ情報（URLと追加ヘッダ）
   * @param body 送信するボディ
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestPutApi(RestApiRequestHeader headerInfo,
      RestApiBody body) throws SdkException, InternalServerException;
}

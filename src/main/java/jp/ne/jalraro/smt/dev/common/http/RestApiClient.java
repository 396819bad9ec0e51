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
   * @param paramRestApiRequestHeader リクエストヘッダ情報（URLと追加ヘッダ）
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestGetApi(RestApiRequestHeader paramRestApiRequestHeader)
      throws SdkException, InternalServerException;

  /**
   * DELETEリクエストを送信する。
   * 
   * @param paramRestApiRequestHeader リクエストヘッダ情報（URLと追加ヘッダ）
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestDeleteApi(RestApiRequestHeader paramRestApiRequestHeader)
      throws SdkException, InternalServerException;

  /**
   * POSTリクエストを送信する。
   * 
   * @param paramRestApiRequestHeader リクエストヘッダ情報（URLと追加ヘッダ）
   * @param paramRestApiBody 送信するボディ
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestPostApi(RestApiRequestHeader paramRestApiRequestHeader,
      RestApiBody paramRestApiBody) throws SdkException, InternalServerException;

  /**
   * PUTリクエストを送信する。
   * 
   * @param paramRestApiRequestHeader リクエストヘッダ情報（URLと追加ヘッダ）
   * @param paramRestApiBody 送信するボディ
   * @return API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse requestPutApi(RestApiRequestHeader paramRestApiRequestHeader,
      RestApiBody paramRestApiBody) throws SdkException, InternalServerException;
}

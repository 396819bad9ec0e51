/*
 * Performs one HTTP or HTTPS call per public request method and turns its outcome into a
 * RestApiResponse or an exception. Each public method checks its header argument and hands a
 * method-specific request object to request(). request() opens and configures the connection
 * through setHttpUrlConnection, lets the request object write to it, then reads status and headers
 * before the body through convertRestApiResponse. The connection sits in one instance field that
 * these later steps all read, so they must run in that order, and each new call replaces it.
 * Statuses from 400 up, transport failures and timeouts end as SdkException or
 * InternalServerException carrying a two-digit code.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponseHeader;

/**
 * http（ｓ）通信を行うクラス。
 */
public final class RestApiClientImpl implements RestApiClient {

  /** ユーザエージェント */
  static final String USER_AGENT = "User-Agent";

  /** ユーザエージェント設定値 */
  private static final String USER_AGENT_VALUE = "DocomoAndroidSDK client";

  /** Content-Type */
  static final String CONTENT_TYPE = "Content-Type";

  /** HTTPコネクション */
  private HttpURLConnection httpConnection = null;

  /**
   * 実行結果を取得する。
   * 
   * @return response API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  private RestApiResponse convertRestApiResponse() throws SdkException, InternalServerException {
    // getResponseHeader runs first because getResponseCode makes the connection read the reply's
    // status line; the body is then read from the same connection.
    RestApiResponse response = new RestApiResponse();

    // ヘッダ
    response.setResponseHeader(getResponseHeader());
    // ボディ
    response.setResponseBody(getResponseBody());

    return response;
  }

  /**
   * 返却結果のBodyを取得する。
   * 
   * @return response レスポンスBody
   */
  private RestApiBody getResponseBody() throws SdkException {
    // インプットストリーム
    InputStream input = null;
    // レスポンスボディ
    RestApiBody body = new RestApiBody();
    // データ読み込みバッファ
    byte[] buf = new byte[1024];
    // バッファ
    ByteArrayOutputStream baos = null;
    // Any IOException from opening or reading the stream becomes SdkException code "03", and so
    // does a failure while closing the streams in the finally block.
    try {
      baos = new ByteArrayOutputStream();
      try {
        // getInputStream throws FileNotFoundException for 404 and 410 responses, and on the JVM an
        // IOException for other error statuses. The body of those responses is read from the error
        // stream instead; with no error stream the IOException stands.
        input = httpConnection.getInputStream();
      } catch (IOException e) {
        // エラー応答の場合はエラーストリームから読み込む
        input = httpConnection.getErrorStream();
        // A null error stream means there is no error body to read, so the original exception is
        // rethrown and reaches the outer catch as code "03".
        if (input == null) {
          throw e;
        }
      }
      // データ整形
      List<String> contentType = httpConnection.getHeaderFields().get("Content-Type");
      if (contentType != null) {
        String contentTypeString = "";
        for (String conType : contentType) {
          contentTypeString += conType;
        }
        body.setContentType(contentTypeString);
      }

      // バッファに読み込む
      while (true) {
        // Reads up to 1024 bytes per pass until read returns -1, so an empty body leaves an empty
        // array in body.
        int len = input.read(buf, 0, buf.length);
        if (len == -1) {
          break;
        }
        baos.write(buf, 0, len);
      }
      body.setBodyData(baos.toByteArray());

    } catch (IOException e) {
      throw new SdkException("03", e.getClass()
          .getSimpleName() + " " + e.getMessage(), e);
    } finally {
      try {
        if (input != null) {
          input.close();
        }
        if (baos != null) {
          baos.close();
        }
      } catch (IOException e) {
        throw new SdkException("03", e.getClass().getSimpleName() + " " + e.getMessage(), e);
      }
    }
    return body;
  }

  /**
   * 返却結果のHeaderを取得する。データを取得する。
   * 
   * @return responseヘッダ
   * @throws SdkException クライアントでの処理で発生した例外
   * @throws InternalServerException　サーバーでの処理で発生した例外
   */
  private RestApiResponseHeader getResponseHeader() throws SdkException, InternalServerException {
    RestApiResponseHeader responseHeader = null;
    try {
      // getResponseCode sends the request if it has not gone yet and waits for the status line, so
      // connect and read timeouts surface here as SocketTimeoutException.
      responseHeader = new RestApiResponseHeader(httpConnection.getResponseCode());
      Map<String, List<String>> headerInfo = responseHeader.getHeaderInfo();
      Map<String, List<String>> httpheaderInfo = httpConnection.getHeaderFields();
      // Each header name's values are appended in order to the list already kept under that name
      // in the header object's map, or to a new list when there is none.
      for (String key : httpheaderInfo.keySet()) {
        List<String> infoArray = headerInfo.get(key);
        if (infoArray == null) {
          infoArray = new ArrayList<String>();
          headerInfo.put(key, infoArray);
        }
        for (String value : httpheaderInfo.get(key)) {
          infoArray.add(value);
        }
      }
    } catch (SocketTimeoutException e) {
      String message = e.getMessage();
      // A timeout with no message gets the text "Read timed out", so the SdkException text does
      // not end in "null".
      if (e.getMessage() == null) {
        message = "Read timed out";
      }
      throw new SdkException("04", e.getClass().getSimpleName()
          + " " + message, e);
    } catch (IOException e) {
      // An IOException with one of these two exact messages is reported as a rejected key, through
      // the 401 response built by makeAuthError, instead of as a code "04" transport error.
      if ("No authentication challenges found".equals(e.getMessage())
          || "Received authentication challenge is null".equals(e.getMessage())) {
        throw makeAuthError();
      } else {
        throw new SdkException("04", e.getClass()
            .getSimpleName() + " " + e.getMessage(), e);
      }
    }

    return responseHeader;
  }

  /**
   * ApiKey不正の時に作成されるInternalServerException
   * 
   * @return InternalServerException
   */
  private InternalServerException makeAuthError() {
    // レスポンス情報
    RestApiResponse response = new RestApiResponse();

    /** レスポンスヘッダ作成 */
    RestApiResponseHeader header = new RestApiResponseHeader(HttpURLConnection.HTTP_UNAUTHORIZED);
    response.setResponseHeader(header);

    /** レスポンスボディ作成 */
    RestApiBody body = new RestApiBody();
    body.setContentType("application/json;charset=ISO-8859-1");
    // The body imitates a server policy error in JSON; the text is plain ASCII, so getBytes yields
    // the same bytes under UTF-8 or ISO-8859-1.
    body.setBodyData(("{\"requestError\":{\"policyException\":{"
        + "\"messageId\":\"POLSLA009\",\"text\":\"Unable to perform ApiKey based Authentication\"}}}").getBytes());

    response.setResponseBody(body);

    InternalServerException exception = new InternalServerException();
    // Code "02" matches what request() sets for a real 401 status, so callers see both cases
    // alike.
    exception.setErrorCode("02");
    exception.setResponse(response);

    return exception;
  }

  /**
   * HttpUrlConnectionインターフェースを取得する。
   * 
   * @param request Httpのコンテキスト
   * @param headerInfo リクエストヘッダ情報
   * @throws SdkException 通信例外
   */
  private void setHttpUrlConnection(HttpRequestBase request,
      RestApiRequestHeader headerInfo) throws SdkException {
    try {
      URL url = new URL(headerInfo.getUrl());
      if (headerInfo.getUrl().indexOf("https://") >= 0) {
        httpConnection = (HttpsURLConnection) url.openConnection();
      } else {
        httpConnection = (HttpURLConnection) url.openConnection();
      }
      // setRequestMethod rejects an unsupported method with ProtocolException, which maps to "03"
      // like a malformed URL or a failed open.
      httpConnection.setRequestMethod(request.getMethod());
    } catch (MalformedURLException e) {
      throw new SdkException("03", e.getClass()
          .getSimpleName() + " " + e.getMessage(), e);
    } catch (ProtocolException e) {
      throw new SdkException("03", e.getClass()
          .getSimpleName() + " " + e.getMessage(), e);
    } catch (IOException e) {
      throw new SdkException("03", e.getClass()
          .getSimpleName() + " " + e.getMessage(), e);
    }
    // Timeouts are read from system properties in milliseconds, 3000 for connecting and 30000 for
    // reading unless set; Integer.getInteger also falls back to the default when the property is
    // not a valid integer.
    int connectTimeOut = Integer.getInteger("sdk_connection_timeout", 3000);
    int socketTimeOut = Integer.getInteger("sdk_so_timeout", 30000);

    httpConnection.setConnectTimeout(connectTimeOut);
    httpConnection.setReadTimeout(socketTimeOut);

    // Boolean.getBoolean is true only when sdk_redirect equals "true", ignoring case; otherwise a
    // 3xx reply is not followed and comes back to the caller as the result.
    boolean allowCircularRedirects = Boolean.getBoolean("sdk_redirect");
    httpConnection.setInstanceFollowRedirects(allowCircularRedirects);

    // デフォルト設定
    httpConnection.setRequestProperty(USER_AGENT, USER_AGENT_VALUE);

    // その他追加のヘッダがあれば反映。
    Map<String, List<String>> addHeader = headerInfo.getHeaderInfo();
    // The added headers are applied after the default one, so an added User-Agent replaces it.
    if (addHeader != null && addHeader.size() > 0) {
      setRequestHeader(addHeader);
    }
  }

  /**
   * ヘッダ情報を設定する。
   * 
   * @param headerInfo ヘッダ情報
   */
  private void setRequestHeader(Map<String, List<String>> headerInfo) {
    for (String key : headerInfo.keySet()) {
      List<String> values = headerInfo.get(key);
      // setRequestProperty replaces earlier values for the same key, so of ["a", "b"] under one
      // name only "b" is sent.
      for (String value : values) {
        httpConnection.setRequestProperty(key, value);
      }
    }
  }

  /**
   * リクエスト処理を行う。
   * 
   * @param request リクエストのタイプ
   * @param headerInfo ヘッダ情報
   * @return response response API実行結果
   * @throws SdkException 通信例外
   * @throws InternalServerException サーバからの異常終了例外
   */
  RestApiResponse request(final HttpRequestBase request, final RestApiRequestHeader headerInfo)
      throws SdkException, InternalServerException {

    RestApiResponse result = null;
    try {
      // The connection must be configured before the request object writes to it, and the response
      // is read only after that.
      setHttpUrlConnection(request, headerInfo);
      request.sendRequestParameter(httpConnection);
      result = convertRestApiResponse();
      int statusCode = result.getResponseHeader().getResponseCode();
      // 400 maps to "01", 401 to "02" and 403 to "05"; any other status from 400 up, such as 404
      // or 500, maps to "06". The exception carries the full response read above.
      if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) { // 400系・500系
        InternalServerException iExc = new InternalServerException();
        iExc.setResponse(result);
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
          iExc.setErrorCode("01");
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
          iExc.setErrorCode("02");
        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
          iExc.setErrorCode("05");
        } else {
          iExc.setErrorCode("06");
        }
        throw iExc;
      }
    } catch (FileNotFoundException e) {
      // An IOException raised while reading the body was already wrapped as "03" by
      // getResponseBody, so this catch only sees a FileNotFoundException from the earlier steps.
      throw new SdkException("01", e.getClass().getSimpleName() + " " + e.getMessage(), e);
    } catch (SSLException e) {
      InternalServerException iExc = new InternalServerException("04", e.getClass().getSimpleName()
              + " " + e.getMessage(), e);
      // result is still null when the SSL failure happens before convertRestApiResponse returns,
      // and the exception then carries no response.
      iExc.setResponse(result);
      throw iExc;
    } catch (IOException e) {
      throw new SdkException("04", e.getClass()
          .getSimpleName() + " " + e.getMessage(), e);
    } finally {
      // Runs after success and after every exception; the null check covers a first call in which
      // no connection was opened.
      if (httpConnection != null) {
        httpConnection.disconnect();
      }
    }
    return result;
  }

  @Override
  public RestApiResponse requestDeleteApi(final RestApiRequestHeader headerInfo)
      throws SdkException, InternalServerException {

    // Every public entry point rejects a null header with IllegalArgumentException before any
    // connection is made; the POST and PUT body is passed on unchecked.
    if (headerInfo == null) {
      throw new IllegalArgumentException("Input Parameter is Invalid.");
    }

    HttpRequestDelete request = new HttpRequestDelete();
    return request(request, headerInfo);
  }

  @Override
  public RestApiResponse requestGetApi(final RestApiRequestHeader headerInfo)
      throws SdkException, InternalServerException {
    if (headerInfo == null) {
      throw new IllegalArgumentException("Input Parameter is Invalid.");
    }

    HttpRequestGet request = new HttpRequestGet();
    return request(request, headerInfo);
  }

  @Override
  public RestApiResponse requestPostApi(final RestApiRequestHeader headerInfo, final RestApiBody body)
      throws SdkException, InternalServerException {
    if (headerInfo == null) {
      throw new IllegalArgumentException("Input Parameter is Invalid.");
    }

    HttpRequestPost request = new HttpRequestPost(body);
    return request(request, headerInfo);
  }

  @Override
  public RestApiResponse requestPutApi(final RestApiRequestHeader headerInfo, final RestApiBody body)
      throws SdkException, InternalServerException {
    if (headerInfo == null) {
      throw new IllegalArgumentException("Input Parameter is Invalid.");
    }

    HttpRequestPut request = new HttpRequestPut(body);
    return request(request, headerInfo);

  }
}

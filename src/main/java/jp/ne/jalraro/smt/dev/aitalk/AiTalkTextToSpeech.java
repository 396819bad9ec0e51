/*
 * Sends an SSML document to the speech synthesis endpoint as a POST and returns the raw audio
 * bytes. It also swaps the byte order of 16-bit samples in place. The endpoint comes from the
 * aitalk_url system property, or a local default when that is unset. The API key from AuthApiKey
 * is appended as a query parameter when one has been set. An InternalServerException is rewrapped
 * as ServerException with its error code kept, and getServerMessage pulls the message from the
 * JSON error body.
 */
package jp.ne.jalraro.smt.dev.aitalk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.exception.ServerException;
import jp.ne.jalraro.smt.dev.common.http.AuthApiKey;
import jp.ne.jalraro.smt.dev.common.http.RestApiBody;
import jp.ne.jalraro.smt.dev.common.http.RestApiClientImpl;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音声合成APIを呼び出すクラス。SSMLを送り、音声データを受け取る。
 */
public class AiTalkTextToSpeech {

  /** 音声合成APIのURL（システムプロパティ aitalk_url で変更できる） */
  private static final String DEFAULT_URL = "http://127.0.0.1:18081/aiTalk/v1/textToSpeech";

  /**
   * SSMLを音声データに変換する。
   * 
   * @param ssml SSML文書（AiTalkSsml.makeSsml()の結果）
   * @return 16kHz・モノラル・16bitリニアPCM（サーバが送るビッグエンディアンのまま）
   * @throws SdkException 通信例外
   * @throws ServerException サーバからの異常応答。メッセージはエラー応答のtext
   */
  public byte[] requestAiTalkSsmlToSound(String ssml) throws SdkException, ServerException {
    // 宛先URL。APIキーはクエリパラメータ APIKEY で送る（未設定なら付けない）
    String url = System.getProperty("aitalk_url", DEFAULT_URL);
    // The key is read on every call, so initializeAuth must run before a request for the key to be
    // sent. A null key adds no APIKEY parameter at all.
    String apiKey = AuthApiKey.getApiKey();
    if (apiKey != null) {
      try {
        url += (url.indexOf('?') >= 0 ? "&" : "?") + "APIKEY=" + URLEncoder.encode(apiKey, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java platform must support, so this branch should not be
        // reached. If it is, it is reported as client-side code 03.
        throw new SdkException("03", e.getClass().getSimpleName() + " " + e.getMessage(), e);
      }
    }
    RestApiRequestHeader header = new RestApiRequestHeader(url);
    List<String> accept = new ArrayList<String>();
    // Asks for audio/L16, raw linear PCM samples with no container around them.
    accept.add("audio/L16");
    header.getHeaderInfo().put("Accept", accept);

    RestApiBody body = new RestApiBody();
    body.setContentType("application/ssml+xml");
    // Encoded as UTF-8 to match the encoding that makeSsml declares in the XML header.
    body.setBodyData(ssml.getBytes(StandardCharsets.UTF_8));

    try {
      // Only the response body's bytes are returned; the response headers are dropped. Transport
      // failures leave this method as the SdkException thrown by the client.
      return new RestApiClientImpl().requestPostApi(header, body).getResponseBody().getBodyData();
    } catch (InternalServerException e) {
      // Keeps the internal error code but replaces the message with the server's own error text.
      throw new ServerException(e.getErrorCode(), getServerMessage(e), e);
    }
  }

  /**
   * 16bit PCMのバイト順を入れ替える（ビッグエンディアン⇔リトルエンディアン）。配列をそのまま書き換える。
   * 
   * @param data PCMデータ
   */
  public void convertByteOrder16(byte[] data) {
    // The test i + 1 < length stops before a trailing odd byte and leaves it as is: {1,2,3,4,5}
    // becomes {2,1,4,3,5}. Running it twice restores the original order.
    for (int i = 0; i + 1 < data.length; i += 2) {
      byte tmp = data[i];
      data[i] = data[i + 1];
      data[i + 1] = tmp;
    }
  }

  /**
   * サーバのエラーメッセージを取り出す。JSONのpolicyException/serviceExceptionのtextを優先し、
   * 読めなければボディそのもの、応答がなければ例外のメッセージを返す。
   * 
   * @param e サーバからの異常終了例外
   * @return メッセージ
   */
  private static String getServerMessage(InternalServerException e) {
    RestApiResponse response = e.getResponse();
    // With no response object or no body bytes, there is nothing to parse, so the exception's own
    // message is used.
    if (response == null || response.getResponseBody() == null
        || response.getResponseBody().getBodyData() == null) {
      return e.getMessage();
    }
    String text = new String(response.getResponseBody().getBodyData(), StandardCharsets.UTF_8);
    try {
      // Expects {"requestError":{"policyException":{"text":…}}} or the same shape with
      // serviceException.
      JSONObject error = new JSONObject(text).getJSONObject("requestError");
      JSONObject detail = error.optJSONObject("policyException");
      // policyException wins when both are present.
      if (detail == null) {
        // If serviceException is also absent, getJSONObject throws JSONException and the raw body
        // is returned below.
        detail = error.getJSONObject("serviceException");
      }
      return detail.getString("text");
    } catch (JSONException je) {
      // Covers a body that is not JSON or lacks the expected keys: the whole body text becomes the
      // message.
      return text;
    }
  }
}

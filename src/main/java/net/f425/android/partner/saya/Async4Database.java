/*
 * Sends one form-encoded POST to the server URL given at construction and routes the reply by the
 * request type string. onPreExecute may show a shared progress dialog. doInBackground builds the
 * form fields for that type from the positional parameters and performs the request, and
 * onPostExecute maps the type to a handler on DatabaseServerInterface. A connection failure, a
 * timeout or a non-200 status becomes the NETWORK_ERROR string, which is reported as a failed test
 * whatever the type was. The dialog is static, so all tasks share one and any of them can close
 * it.
 */
package net.f425.android.partner.saya;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import net.f425.android.partner.activity.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Async4Database extends AsyncTask<String, Integer, String> {

	private MainActivity activity;
	/**
	 * Static so that a task started while another task's dialog is showing does not open a second
	 * one, and so that dismissProgressDialog can close it without a task instance.
	 */
	private static ProgressDialog dialog;
	private final String TAG = "Async4Database";
	/**
	 * Sentinel returned by doInBackground on failure; onPostExecute compares the result against it
	 * by content.
	 */
	private final String NETWORK_ERROR = "network error";
	private boolean isCommand = false;
	
	// 接続するさやのURLが格納される
	private String SayaUrl;
	private String type;
	
	private DatabaseServerInterface DSI;

	Async4Database(String url, String type) {
		activity = MainActivity.getInstance();
		DSI = DatabaseServerInterface.getInstance();
		this.SayaUrl = url;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		// Types other than the six listed reach the default branch, which shows a dialog only when
		// isCommand is set.
		if (dialog == null || !dialog.isShowing()) {
			switch (type) {
			case "news_list":
				showDialog("ニュースリストを\n読み込み中...");
				break;
			case "id":
				showDialog("ひとみとのリンクを\n開始します...");
				break;
			case "level":
				showDialog("ひとみの意識へとリンク中...");
				break;
			case "info":
				showDialog("読み込み中...");
				break;
			case "update_info":
				showDialog("ひとみの意識へとリンク中...");
				break;
			case "inquiry":
				showDialog("送信中...");
				break;
			default:
				if(isCommand){
					showDialog("ひとみの意識へとリンク中...");
				}
				break;
			}
		}
	}

	@Override
    protected String doInBackground(String... params) {
		
		// 指定されたサーバーからレスポンスを取得してくる
        String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// Both the connect timeout and the read timeout are 10,000 ms; exceeding either ends in
		// NETWORK_ERROR through the catches below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpPost post = new HttpPost(SayaUrl);
		
        // Post方式でゲートウェイへ情報を送る
		ArrayList<NameValuePair> value = new ArrayList<NameValuePair>();
		Log.d(TAG,"communication type : " + this.type);
		switch(this.type){
		case "debug":
			Log.d(TAG, "doInBackground" + " - " + params[0]);
			value.add(new BasicNameValuePair("input", params[0]));
			break;
		case "version":
			Log.d(TAG, "doInBackground" + " - " + params[0]);
			value.add(new BasicNameValuePair("version", params[0]));
			break;
		case "test":
			break;
		case "id":
			break;
		case "level":
			Log.d(TAG, "doInBackground" + " - " + params[0]);
			value.add(new BasicNameValuePair("id", params[0]));
			break;
		case "update_info":
			Log.d(TAG, "doInBackground" + " - " + params[0] + ", " + params[1]);
			value.add(new BasicNameValuePair("id", params[0]));
			// params[1] must hold at least five comma-separated values in the order name, word1,
			// word2, word3, news, or the indexing below throws; split also drops trailing empty
			// values, so an empty last field counts as missing.
			String[] info_list = params[1].split(",");
			value.add(new BasicNameValuePair("name", info_list[0]));
			value.add(new BasicNameValuePair("word1", info_list[1]));
			value.add(new BasicNameValuePair("word2", info_list[2]));
			value.add(new BasicNameValuePair("word3", info_list[3]));
			value.add(new BasicNameValuePair("news", info_list[4]));
			break;
		case "info":
			Log.d(TAG, "doInBackground" + " - " + params[0]);
			value.add(new BasicNameValuePair("id", params[0]));
			break;
		case "news_log":
			Log.d(TAG, "doInBackground" + " - " + params[0] + ", " + params[1] + ", " + params[2]);
			value.add(new BasicNameValuePair("id", params[0]));
			value.add(new BasicNameValuePair("news_id", params[1]));
			value.add(new BasicNameValuePair("click", params[2]));
			break;
		case "news_list":
			Log.d(TAG, "doInBackground" + " - " + params[0]);
			value.add(new BasicNameValuePair("id", params[0]));
			break;
		case "evaluation":
			Log.d(TAG, "doInBackground" + " - " + params[0] + ", " + params[1]);
			value.add(new BasicNameValuePair("id", params[0]));
			value.add(new BasicNameValuePair("evaluation", params[1]));
			break;
		case "inquiry":
			Log.d(TAG, "doInBackground" + " - " + params[0]);
			value.add(new BasicNameValuePair("id", params[0]));
			// Uses four parameters in this order: id, os, name and content.
			value.add(new BasicNameValuePair("os", params[1]));
			value.add(new BasicNameValuePair("name", params[2]));
			value.add(new BasicNameValuePair("content", params[3]));
			break;
		default:
			// Any other type, including command, expects five parameters in this order: input, id,
			// command, os and mode.
			Log.d(TAG, "doInBackground" + " - " + params[0] + ", " + params[1] + ", " + params[2] + ", " + params[3] + ", " + params[4]);
			value.add(new BasicNameValuePair("input", params[0]));
			value.add(new BasicNameValuePair("id", params[1]));
			value.add(new BasicNameValuePair("command", params[2]));
			value.add(new BasicNameValuePair("os", params[3]));
			value.add(new BasicNameValuePair("mode", params[4]));
			if(params[2].equals("")){
				isCommand = false;
			} else {
				isCommand = true;
			}
			break;
		}
        
		// データベースサーバからの情報取得
        try {
			// Form fields are sent UTF-8 encoded.
			post.setEntity(new UrlEncodedFormEntity(value, "utf-8"));
			
			result = httpClient.execute(post, new ResponseHandler<String>(){
				
				@Override
				public String handleResponse(HttpResponse httpResponse) throws IOException{
					// 200 returns the body decoded as UTF-8. 404 and every other status throw
					// IOException, which the catch below turns into NETWORK_ERROR.
					switch(httpResponse.getStatusLine().getStatusCode()){
					case HttpStatus.SC_OK:
						return EntityUtils.toString(
								httpResponse.getEntity(),
								"utf-8");
					case HttpStatus.SC_NOT_FOUND:
						throw new IOException("no data");
					default:
						throw new IOException(NETWORK_ERROR);
					}
				}
			});
			
			Log.d(TAG, "doInBackground" + " - " + result);
			return result;
		
		} catch(ConnectTimeoutException e){
			e.printStackTrace();
			Log.e(TAG, "connect time out");
			return NETWORK_ERROR;
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			Log.e(TAG, "socket time out");
			return NETWORK_ERROR;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Only setEntity can throw this, before any request is made, so result still holds its
			// initial value here.
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IO exception");
			return NETWORK_ERROR;
		} finally{
			// Each task builds its own client, so its connection manager is shut down on every
			// exit path.
			httpClient.getConnectionManager().shutdown();
		}
    }
	
	private void showDialog(String message){
		dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
	}
	
	private void dismissDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Static counterpart of dismissDialog, for closing the shared dialog from outside any task.
	 */
	public static void dismissProgressDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		// エラーの場合は接続失敗として通知する
		if (result != null && result.equals(NETWORK_ERROR)) {
			DSI.makeTestResult(false);
			return;
		}
		
		// Maps the type string to a handler code; id, command and any unknown type keep -1 and
		// fall to the default branch.
		int type = -1;
		switch(this.type){
			case "test":
			type = 0;
			break;
			case "version":
			type = 1;
			break;
			case "debug":
			type = 2;
			break;
			case "info":
			type = 3;
			break;
			case "update_info":
			type = 4;
			break;
			case "news_log":
			type = 5;
			break;
			case "news_list":
			type = 6;
			break;
			case "evaluation":
			type = 7;
			break;
			case "level":
			type = 8;
			break;
			case "inquiry":
			type = 9;
			break;
		}

		// 結果が取れた場合はどのリクエストパターンからかを判別して処理する
		switch (type) {
		// info, news_list, inquiry and the default branch close the dialog, and the default branch
		// also covers id; level and update_info also show a dialog but leave it open here.
		case 0:
			Log.d("connection test", "OK");
			DSI.makeTestResult(true);
			break;
		case 1:
			Log.d("version",result);
			DSI.confirmVersion(result);
			break;
		case 2:
			break;
		case 3:
			dismissDialog();
			Log.d("info", result);
			DSI.setInfo(result);
			break;
		case 4:
			Log.d("update_info", "update complete");
			DSI.finishAsking();
			break;
		case 5:
			Log.d("news_log", "send complete");
			DSI.finishAsking();
			break;
		case 6:
			dismissDialog();
			Log.d("news_list", result);
			DSI.setNewsList(result);
			break;
		case 7:
			Log.d("evaluation", "send complete");
			DSI.finishAsking();
			break;
		case 8:
			Log.d("level", result);
			DSI.setLevel(result);
			break;
		case 9:
			dismissDialog();
			Log.d("inquiry", "send complete");
			DSI.finishAsking();
			break;
		default:
			dismissDialog();
			// The reply body for command, id or any unlisted type is passed to makeAnswer.
			DSI.makeAnswer(result);
			break;
		}
		
	}

}

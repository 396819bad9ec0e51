/*
 * Downloads the image at the given URL on a background thread and, back on the main thread, hands
 * it to the NewsItem it was built for. A malformed URL, a failed read or undecodable data yields
 * null, and the item is then left without an image.
 */
package net.f425.android.partner.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Async4NewsImage extends AsyncTask<String, Void, Bitmap> {

	private final String TAG = getClass().getName();
	private NewsItem news_item;
	
	Async4NewsImage(NewsItem item){
		news_item = item;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		String url = params[0];
		
		try {
			URL imageUrl = new URL(url);
			InputStream imageIs = imageUrl.openStream();
			try {
				bitmap = BitmapFactory.decodeStream(imageIs);
			} finally {
				imageIs.close();
			}
		} catch (MalformedURLException e) {
			// 取得できない場合は画像なしのまま
		} catch (IOException e) {
			// 取得できない場合は画像なしのまま
		}
		
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap image){
		
		if(image!=null){
			news_item.setImage(image);
		}
	}
}

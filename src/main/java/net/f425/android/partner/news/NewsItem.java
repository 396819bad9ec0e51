/*
 * Holds one news entry's fields and registers each new item in a static map keyed by its id, so
 * other code can look it up with getInstance. getImage records the list position and starts an
 * Async4NewsImage download. When the download finishes, setImage stores the bitmap and pushes the
 * item back into NewsListFragment at that position.
 */
package net.f425.android.partner.news;

import android.graphics.Bitmap;

import java.util.HashMap;

import net.f425.android.partner.fragment.NewsListFragment;

public class NewsItem {
	
	private String id;
	private String title;
	private String url;
	private String img_url;
	private String source;
	private String category;
	private Bitmap image = null;
	private int order;
	private static HashMap<String, NewsItem> news_map = new HashMap<String, NewsItem>();
	
	public NewsItem(String id, String title, String url, String img_url, String source, String category){
		this.id = id;
		this.title = title;
		this.url = url;
		this.img_url = img_url;
		this.source = source;
		this.category = category;
		// A later item with the same id replaces the earlier one in the map.
		news_map.put(id, this);
	}
	
	public static NewsItem getInstance(String id){
		return news_map.get(id);
	}
	
	public static void clearNewsMap(){
		news_map.clear();
	}
	
	public long getId(){
		// Throws NumberFormatException when the id is not a decimal number.
		return Long.parseLong(id);
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getImageUrl(){
		return img_url;
	}
	
	public String getCategory(){
		return category;
	}
	
	public String getSource(){
		return source;
	}
	
	public Bitmap getBitmap(){
		return image;
	}
	
	public void getImage(int order){
		this.order = order;
		try {
			Async4NewsImage task = new Async4NewsImage(this);
			task.execute(img_url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setImage(Bitmap image){
		this.image = image;
		NewsListFragment parent = NewsListFragment.getInstance();
		parent.setNewsItem(order, this);
	}
	
	public void deleteImage(){
		image = null;
	}
	
}

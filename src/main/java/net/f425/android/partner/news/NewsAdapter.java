/*
 * Binds NewsItem objects to rows of the news list. It inflates the news_item layout only when no
 * recycled view is passed in, then fills the title, source, category and image from the item. Row
 * ids come from each item's own id rather than from its position.
 */
package net.f425.android.partner.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.f425.android.partner.R;

/**
 * ニュースリストの一行ずつを作るアダプター。画像は読み込みが終わったものだけ表示する。
 */
public class NewsAdapter extends ArrayAdapter<NewsItem> {

	private LayoutInflater inflater;

	public NewsAdapter(Context context, ArrayList<NewsItem> list) {
		super(context, 0, list);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The list's click handler finds the item again by this id (NewsItem.getInstance).
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// attachToRoot is false so the list attaches the row itself. A recycled row is reused
			// as is, and all four fields are overwritten below, so nothing from its previous item
			// remains.
			view = inflater.inflate(R.layout.news_item, parent, false);
		}
		NewsItem item = getItem(position);

		((TextView) view.findViewById(R.id.news_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.news_source)).setText(item.getSource());
		((TextView) view.findViewById(R.id.news_category)).setText(item.getCategory());
		((ImageView) view.findViewById(R.id.news_image)).setImageBitmap(item.getBitmap());

		return view;
	}
}

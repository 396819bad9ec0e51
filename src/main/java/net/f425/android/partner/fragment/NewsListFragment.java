/*
 * Runs the news list on the left side of the screen. setNewsItems parses a JSON array into
 * NewsItem objects held in dataList. It creates the NewsAdapter on first use, or refreshes the
 * existing one, then asks each item to fetch its image. setNewsItem replaces one entry by position
 * and refreshes. Tapping a row looks up the NewsItem by the row id and has MainActivity open it.
 * onPause drops the adapter, the list, NewsItem's static map and the first-active flag, so the
 * next update builds a fresh adapter.
 */
package net.f425.android.partner.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import net.f425.android.partner.R;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.news.NewsAdapter;
import net.f425.android.partner.news.NewsItem;
import net.f425.android.partner.saya.DatabaseServerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// GUIの左側である，ニュースリスト用
public class NewsListFragment extends Fragment {
    private View rootView;
    private ListView news_list;
    private NewsAdapter adapter;
    /**
     * Package-private and final; the adapter reads this list directly, so it is only cleared or
     * changed in place.
     */
    final ArrayList<NewsItem> dataList = new ArrayList<> ();
    /**
     * Set only through setFirstActive and reset to false in onPause.
     */
    private boolean isFirstActive = false;

    private static NewsListFragment instance;
    public static NewsListFragment newInstance() {
        NewsListFragment fragment = new NewsListFragment();
        instance = fragment;
        return fragment;
    }

    // ライフサイクルの1番目
    @Override
    public View onCreateView
    (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.newslist_fragment, container, false);

        findViews();
        setClickListener();

        Log.d("NewsList fragment", "created");
        return rootView;
    }

    // ライフサイクルの2番目
    @Override
    public void onResume() {
        super.onResume();
        Log.d("onResume", "news_list");
    }

    // ライフサイクルの6番目
    @Override
    public void onPause() {
        super.onPause();
        // With adapter null, the next setNewsItems or setNewsItem call creates and attaches a new
        // adapter instead of notifying a detached one.
        adapter = null;
        news_list.setAdapter(null);
        dataList.clear();
        // The static NewsItem map is cleared alongside dataList so lookups by id do not return
        // items from the previous list.
        NewsItem.clearNewsMap(); // NewsItemのstaticなMapもClear!
        isFirstActive = false;
    }

    // インスタンスの調達
    public synchronized static NewsListFragment getInstance() {
        // Creates the fragment lazily; synchronized so that two callers cannot both create one at
        // the same moment, and newInstance itself stores it in instance.
        if(instance == null){
            instance = newInstance();
        }
        return instance;
    }

    // GUIパーツの準備
    private void findViews() {
        news_list = (ListView) rootView.findViewById(R.id.news_list);

        ImageView update = (ImageView) rootView.findViewById(R.id.update_button);
        update.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.reload));
    }

    // クリッカの準備
    private void setClickListener() {
        news_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent,
                                              View view,
                                              int position,
                                              long id) {

                // ListViewの中身をクリックした場合，NewsItemを取ってくる
                NewsItem news = NewsItem.getInstance(String.valueOf(id));
                // The adapter-supplied row id, turned into a string, is the key for
                // NewsItem.getInstance, and the same string is passed to showNews with the item's
                // URL.
                MainActivity activity = MainActivity.getInstance();

                // NewsItemのURLをもとに，記事表示フラグメントを開く
                activity.showNews(news.getUrl(), String.valueOf(id));
            }
        });

        View update = rootView.findViewById(R.id.update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server interface for the news list again; this is the same command the
                // debug screen's first button sends.
                DatabaseServerInterface.getInstance().addCommand("", "news_list");
            }
        });

    }

    // json として送られたニュース一覧を一つのArrayListにまとめる
    public void setNewsItems(String json_list) {
        // Both stores are emptied before parsing. If the input is not a valid JSON array, the list
        // ends up empty.
        dataList.clear();
        NewsItem.clearNewsMap(); // NewsItemのstaticなMapもClear!

        try {
            // JSONオブジェクトの取得
            JSONArray jsonArray = new JSONArray(json_list);
            for(int i = 0; i < jsonArray.length(); i++){

                // JSONのArrayをRecordごとに分解
                JSONObject jsonOneRecord = jsonArray.getJSONObject(i);

                // JSONをRecordごとに分解し，StringをColumnごとに格納
                String id = jsonOneRecord.getString("id");
                // getString throws JSONException when a key is missing. Example: if record 3 lacks
                // "category", records 1 and 2 are already in dataList and are still displayed,
                // while record 3 and any later records are skipped.
                String title = jsonOneRecord.getString("title");
                String url = jsonOneRecord.getString("link");
                String image_link = jsonOneRecord.getString("img_link");
                String source = jsonOneRecord.getString("source");
                String category = jsonOneRecord.getString("category");

                Log.d("title", title);
                Log.d("id", id);
                Log.d("image_link", image_link);

                NewsItem item = new NewsItem(id, title, url, image_link, source, category);
                dataList.add(item);

            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        // アダプター作成
        if (adapter == null) {
            MainActivity activity = MainActivity.getInstance();
            adapter = new NewsAdapter(activity, dataList);
            news_list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Images are requested only after the adapter is attached, and each item's list position i
        // is passed to getImage.
        setNewsImages();
    }

    // ニュースの画像を取得
    private void setNewsImages() {
        for (int i = 0; i < dataList.size(); i++) {
            NewsItem news_item = dataList.get(i);
            news_item.getImage(i);
        }
    }

    // 指定位置のニュース項目を差し替えて表示を更新
    public void setNewsItem(int order, NewsItem item) {
        try {
            // An out-of-range order is caught and logged, leaving the list unchanged; for example,
            // order 5 with five items. The adapter is still refreshed below.
            dataList.set(order, item);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (adapter == null) {
            MainActivity activity = MainActivity.getInstance();
            adapter = new NewsAdapter(activity, dataList);
            news_list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isFirstActive(){
        return isFirstActive;
    }

    public void setFirstActive(boolean isFirstActive){
        this.isFirstActive = isFirstActive;
    }
}

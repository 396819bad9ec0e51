/*
 * Shows one news article in a WebView inside a fragment created through newInstance, which stores
 * the article URL and news id as arguments. When its view is built, it loads the URL and wires the
 * close button. It then logs the opening with the database server under NEWS_LOG, sets
 * SoundManager's destroy flag and animates the item panel in. close() animates the panel out,
 * hides it and hands control back to MainActivity.closeNews.
 */
package net.f425.android.partner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.f425.android.partner.R;
import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.saya.CommandTypeList;
import net.f425.android.partner.saya.DatabaseServerInterface;
import net.f425.android.partner.sound.SoundManager;
import net.f425.android.partner.ui.Animation;

// ニュース記事を表示するFragment
public class NewsFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_NEWS_ID = "news_id";

    private View rootView;
    private LinearLayout news_items;

    /**
     * The values go into a Bundle so they survive the system recreating the fragment, and
     * onCreateView reads them back with getArguments.
     */
    public static NewsFragment newInstance(String url, String news_id) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_NEWS_ID, news_id);
        fragment.setArguments(args);
        return fragment;
    }

    // ライフサイクルの1番目
    @Override
    public View onCreateView
    (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.news_fragment, container, false);
        news_items = (LinearLayout) rootView.findViewById(R.id.news_items);

        WebView news_view = (WebView) rootView.findViewById(R.id.news_view);
        // getArguments is null unless setArguments was called, so the fragment must be built
        // through newInstance or this line fails.
        news_view.loadUrl(getArguments().getString(ARG_URL));

        rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // 記事を開いたことを記録する。閉じるまで発話は止めておく(closeNewsで解除)
        DatabaseServerInterface.getInstance().addCommand(getArguments().getString(ARG_NEWS_ID), CommandTypeList.NEWS_LOG);
        SoundManager.getInstance().setDestroy(true);

        Animation.AnimationNews(news_items);
        return rootView;
    }

    // 記事を非表示に
    public void close() {
        Animation.AnimationNewsVanish(news_items);
        // INVISIBLE hides the panel but keeps its layout space, unlike GONE.
        news_items.setVisibility(View.INVISIBLE);
        MainActivity.getInstance().closeNews();
    }
}

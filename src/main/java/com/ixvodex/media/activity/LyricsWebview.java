/*
 * Shows web search results for a track's lyrics and lets the user save copied text as that track's
 * lyrics file. onCreate reads the "q", "artist" and "trackname" extras, loads the search and
 * registers a clipboard listener. Each finished page load shows the first help panel. When
 * non-empty text lands on the clipboard, the second panel replaces it and displays that text. Yes
 * writes the text to "<trackname> - <artist>.txt" under the app's lyrics folder and closes the
 * screen. The clipboard listener is kept in a field so onDestroy can remove the same instance.
 */
package com.ixvodex.media.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import app.util.FileUtils;
import util.Logger;

import base.BaseActivity;

import java.io.File;
import java.io.IOException;

public class LyricsWebview extends BaseActivity
{
    private TextViewExt lyricsText;
    private String artistName;
    private String trackName;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout helpPanel;
    private LinearLayout helpPanel2;
    private TextViewExt helpOkButton;
    private TextViewExt helpYesButton;
    private TextViewExt helpNoButton;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Sets RESULT_CANCELED before going back, so the calling screen sees a cancel rather than the
     * default result.
     */
    private void onBackClick(View v)
    {
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    private void hideHelpPanel(View v)
    {
        helpPanel.setVisibility(View.GONE);
    }

    private void hideHelpPanel2(View v)
    {
        helpPanel2.setVisibility(View.GONE);
    }

    @Override
    public View getActionBarView()
    {
        return findViewById(R.id.lyrics_webview_actionbar);
    }

    // load lyrics manual
    private WebView webView;
    /**
     * Stays empty until onCreate copies the "q" extra into it; with an empty value the loaded
     * query is just "lyrics+".
     */
    private String searchQuery = "";

    /**
     * Spaces are turned into '+' and every other reserved character is percent-encoded. For
     * example, "hello world" loads q=lyrics+hello+world and "R&B" loads q=lyrics+R%26B.
     * Pull-to-refresh runs this same search again.
     */
    private void loadSearchResults()
    {
        webView.loadUrl("https://www.google.com/search?q=lyrics+"+(Uri.encode(searchQuery, " ").replaceAll(" ", "+")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.lyrics_webview);

        refreshLayout = findViewById(R.id.lyrics_webview_srl);

        findViewById(R.id.lyrics_webview_actionbar_ivBack).setOnClickListener(v -> onBackClick(v));

        webView = (WebView) findViewById(R.id.lyrics_webview_webview);
        helpPanel = (RelativeLayout)findViewById(R.id.lyrics_webivew_help);
        helpOkButton = (TextViewExt)findViewById(R.id.lyrics_webivew_help_tvOk);
        helpOkButton.setOnClickListener(v -> hideHelpPanel(v));
        helpPanel2 = (LinearLayout)findViewById(R.id.lyrics_webivew_help2);
        helpYesButton = (TextViewExt)findViewById(R.id.lyrics_webivew_help2_tvYes);
        helpNoButton = (TextViewExt)findViewById(R.id.lyrics_webivew_help2_tvNo);
        lyricsText = (TextViewExt)findViewById(R.id.lyrics_webivew_help2_tvLyrics);
        helpNoButton.setOnClickListener(v -> hideHelpPanel2(v));
        // The three extras come from the launching intent. Artist and track name are used only to
        // build the saved file's name.
        searchQuery = getIntent().getExtras().getString("q");
        artistName = getIntent().getExtras().getString("artist");
        trackName = getIntent().getExtras().getString("trackname");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                helpPanel.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view,url,favicon);
                webView.setVisibility(View.VISIBLE);
            }
        };
        webView.setWebViewClient(webViewClient);
        // The first search runs without showing the refresh spinner; only a swipe starts it.
        loadSearchResults();

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        loadSearchResults();
                    }
                }
        );

        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // The listener is stored in clipListener as it is registered, so onDestroy can pass the
        // same object to removePrimaryClipChangedListener.
        clipboard.addPrimaryClipChangedListener(
                clipListener = new ClipboardManager.OnPrimaryClipChangedListener()
                {
                    @Override
                    public void onPrimaryClipChanged()
                    {
                        try
                        {
                            // An empty clipboard or a clip with no text item yields null here. The
                            // resulting exception is caught by the outer catch, so nothing changes
                            // on screen.
                            String clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                            if(!TextUtils.isEmpty(clipText))
                            {
                                helpPanel.setVisibility(View.GONE);
                                helpPanel2.setVisibility(View.VISIBLE);
                                lyricsText.setText(clipText);
                                // The Yes listener is replaced on every new clip, so it always
                                // saves the most recently copied text.
                                final String text = clipText;
                                helpYesButton.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View view)
                                    {
                                        try
                                        {
                                            // For example, trackname "Song" and artist "Band" give
                                            // "<files dir>/lyrics/Song - Band.txt".
                                            String nameLrc = getFilesDir().getPath() + "/lyrics/" + trackName + " - " + artistName + ".txt";
                                            File lyrics = new File(nameLrc);
                                            // As in EditLyrics, a name that leads out of the lyrics folder is refused.
                                            if (!lyrics.getCanonicalPath().startsWith(new File(getFilesDir(), "lyrics").getCanonicalPath() + File.separator)) {
                                                throw new IOException("lyric file is outside the lyrics folder: " + nameLrc);
                                            }
                                            FileUtils.writeText(lyrics, text);
                                        }
                                        catch(Exception e){Logger.error("error write lyric file: " + e.getMessage());}
                                        // The screen closes whether or not the write succeeded; a
                                        // failure is only logged.
                                        LyricsWebview.this.finish();
                                    }
                                });
                            }
                        }
                        catch(Exception e){}
                    }
                }
        );
    }

    @Override
    protected void onDestroy()
    {
        // The listener is added in onCreate and goes with the screen.
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }
}

/*
 * Hosts the item store as a full-screen WebView page and connects that page to in-app purchasing.
 * onCreate builds the store URL from the stored token and inquiry key. onStart builds the views
 * and the Purchase object once, but the page is loaded only when onStarted reports a verified
 * license; otherwise the screen closes. The page calls back through the "SDK" JavaScript bridge
 * (editItems, orderItem, moveWeb, close). mActionFlg marks a purchase in flight: purchase and a
 * successful activity result set it, resultPurchase or any other activity result clear it, and
 * while it is set close refuses to finish.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;

import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONObject;

/**
 * webview のクライアント
 */
public class ItemStoreActivity extends Activity implements
        Purchase.OnAppCPurchaseListener {
    // 画面
    private WebView mWebView;
    // プログレスバー
    private ProgressBar mProgressBar;
    /**
     * Created once in onStart with this activity as its listener, and disposed during onDestroy's
     * teardown.
     */
    private Purchase mPurchase;
    /**
     * Page loaded by onStarted; isStoreUrl also uses its host to decide which links stay inside
     * the WebView. onDestroy sets it to null.
     */
    private String mUrl;
    // ライセンスチェック結果
    private boolean mPurchaseVerifyFlg = false;
    /**
     * Drawn above the WebView; onProgressChanged checks its visibility.
     */
    private ImageView mSplashImageView;

    /**
     * True while a purchase is in progress; while set, purchase and close only show a toast.
     */
    private boolean mActionFlg = false;

    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which happens later in onStart.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context con = getApplicationContext();

        String token = Preference.getToken(con);
        String inquiryKey = Preference.getInquiryKey(con);
        // With token "abc", inquiry key "k1" and language "ja", this gives WEB_ITEM_STORE +
        // "?token=abc&inquiry_key=k1&locale=ja&via=cloud&platform=android".
        mUrl = Const.WEB_ITEM_STORE
                + "?token=" + token
                + "&inquiry_key=" + inquiryKey
                + "&locale=" + Locale.getDefault().getLanguage()
                + "&via=cloud"
                + "&platform=android";
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Views and Purchase are built only on the first onStart; later calls just refocus the
        // existing WebView.
        if (mWebView == null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            // キャンバスにしてimgをのせる

            mWebView = new WebView(this);
            // The WebView is added first, so the splash image added next covers it; both sit on a
            // translucent black background.
            RelativeLayout baseView = new RelativeLayout(this);
            baseView.setBackgroundColor(Color.parseColor("#88000000"));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            RelativeLayout.LayoutParams webviewViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            baseView.addView(mWebView, webviewViewParams);

            // 背景
            setContentView(baseView, params);
            // imageView
            mSplashImageView = new ImageView(this);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            baseView.addView(mSplashImageView, imgParams);

            // The spinner goes into the window's content frame, not baseView, so it is centered
            // above both the WebView and the splash image.
            ViewGroup view = (ViewGroup) this.findViewById(android.R.id.content);
            mProgressBar = new ProgressBar(getApplicationContext(), null,
                    android.R.attr.progressBarStyle);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            // ProgressBarを表示
            view.addView(mProgressBar, layoutParams);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Exposes this activity's @JavascriptInterface methods to page scripts as the object
            // SDK.
            mWebView.addJavascriptInterface(this, "SDK");
            mWebView.setWebViewClient(new CustomWebViewClient());
            mWebView.setWebChromeClient(new CustomWebChromeClient());
            mWebView.setVerticalScrollbarOverlay(true);

            webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // No cache, so every load fetches the store page fresh.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setSavePassword(true);
            webSettings.setSaveFormData(true);
            // スクロールバーの表示を設定
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // The activity is handed to Purchase as its listener; the store page is loaded only
            // from onStarted, never here.
            mPurchase = new Purchase(this);
        }
        mWebView.requestFocus(); // タッチフォーカス用
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only a successful result for Purchase.REQUEST_CODE goes to mPurchase, with the flag set
        // so the screen cannot close mid-flow. Any other result, including a cancel, clears the
        // flag.
        if (requestCode == Purchase.REQUEST_CODE && resultCode == RESULT_OK) {
            mActionFlg = true;
            mPurchase.handlePurchaseResult(requestCode, resultCode, data);
        } else {
            mActionFlg = false;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        try {
            // Teardown is posted through Utils.uiThread; the 100 ms sleep below gives it time to
            // run before the fields are cleared at the end of this method.
            Utils.uiThread(new Runnable() {
                public void run() {
                    ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
                    // Drops the drawables of the whole tree before the views are detached.
                    clearImage(view);
                    view.removeAllViews();
                    if (mWebView != null) {
                        mWebView.stopLoading();
                        mWebView.clearCache(true);
                        mWebView.clearHistory();
                        mWebView.setWebChromeClient(null);
                        mWebView.setWebViewClient(null);

                        unregisterForContextMenu(mWebView);

                        mWebView.removeAllViews();
                        mWebView.destroy();

                        mPurchase.dispose();
                    }
                }
            });
            // Exceptions are swallowed so super.onDestroy is always reached.
            Thread.sleep(100);
        } catch (Exception e) {
        }

        mUrl = null;
        mWebView = null;
        mProgressBar = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back never reaches super; it goes through close, which keeps the screen open while a
        // purchase runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    close();
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void moveWeb(String str) {
        // Opens the page-supplied URL in another app; FLAG_ACTIVITY_NEW_TASK starts that app in
        // its own task.
        Uri uri = Uri.parse(str);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * アイテム情報を編集して結果を返す
     */
    @JavascriptInterface
    public String editItems(String query) {
        Context con = getApplicationContext();
        // An empty query closes the store and returns "" to the page. Otherwise the page gets
        // whatever mPurchase.editItems returns.
        if(TextUtils.isEmpty(query)) {
            close();
            return "";
        }

        return mPurchase.editItems(con, query);
    }

    // オーダ通知
    @JavascriptInterface
    public void orderItem(String jsonStr) {
        // Orders are ignored unless onStarted reported a verified license.
        if (!mPurchaseVerifyFlg) {
            Log.e("appC", "illigale lisence key");
            return;
        }

        try {
            // Only productId is used. A null entity, or malformed JSON (whose exception is
            // swallowed), drops the order silently.
            ItemPurchase itemPurchase= ItemPurchase.toEntity(new JSONObject(jsonStr));
            if(itemPurchase == null) {
                return;
            }
            purchase(itemPurchase.productId);
        } catch (Exception e) {
        }

    }

    // ストア画面を閉じる
    @JavascriptInterface
    public void close() {
        // While a purchase runs, a toast is shown and the screen stays. Otherwise AppC is notified
        // before finish.
        if (mActionFlg) { // 処理中
            Utils.uiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "処理中", Toast.LENGTH_LONG).show();
                }
            });

        } else {
            AppC.closedItemStoreView();
            finish();
        }
    }

    /**
     * Recursively clears image drawables of image views and buttons, the progress and thumb
     * drawables of seek bars, and every view's background, then descends into children.
     */
    private static final void clearImage(View view) {
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            bar.setProgressDrawable(null);
            bar.setThumb(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                clearImage(parent.getChildAt(i));
            }
        }
    }

    public void purchase(final String productId) {
        if (mActionFlg) { // 処理中
            Utils.uiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "処理中", Toast.LENGTH_LONG).show();
                }
            });

        } else {

            // The flag is set before the purchase starts, so a second order from the page during
            // the flow only gets the toast.
            mActionFlg = true;
            mPurchase.purchase(productId);
        }
    }

    // 決済受け取り
    public void resultPurchase(boolean result, final String data) {
        // Clears the in-progress flag, hides the spinner, and passes data to the page as a
        // JavaScript literal. For example, data {"ok":true} loads
        // javascript:$.setNativeData({'purchase':{"ok":true}});.
        mActionFlg = false;
        // PROGRESS
        Utils.uiThread(new Runnable() {
            public void run() {
                hideProgressBar();
            }
        });

        this.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl("javascript:$.setNativeData({'purchase':" + data + "});");
            }

        });

    }

    /**
     * Records the verification result that orderItem checks. If verified and the WebView exists,
     * timers resume and mUrl is loaded on the UI thread; otherwise close runs, which itself waits
     * out an active purchase.
     */
    public void onStarted(boolean isVerify) {
        mPurchaseVerifyFlg = isVerify;
        if (isVerify && mWebView != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.resumeTimers();

                    mWebView.loadUrl(mUrl);
                }
            });

        } else {
            close();
        }
    }

    /**
     * WEB VIEWクライエント
     */
    class CustomWebViewClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the spinner at the start of every navigation.
            showProgressBar();
        }

        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (isStoreUrl(url)) {
                return false;
            } else if (url.startsWith("appcsdk://close")) {
                close();
                return true;
            } else if (url.startsWith("appcsdk://reset")) {
                String token = "";
                String[] datas = url.split("token=");
                if (datas.length == 2) {
                    token = datas[1];
                }

                AppC.reset(token);
                close();
                return true;
            } else {
                try {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (Exception e) {
                    //もし、端末上にブラウザが無い場合一件落着。
                }
                return true;
            }
        }

        /**
         * True only for an https URL whose host matches mUrl's host, ignoring case; the same host
         * over http returns false. A null mUrl (after onDestroy) or null url gives false.
         */
        private boolean isStoreUrl(String url) {
            if (mUrl == null || url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String storeHost = Uri.parse(mUrl).getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && storeHost != null
                    && storeHost.equalsIgnoreCase(uri.getHost());
        }

        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The description is appended directly after "network error".
            Toast.makeText(getApplicationContext(),
                    "network error" + description, Toast.LENGTH_LONG).show();
        }
    }

    class CustomWebChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int progress) {
            // 40を超えたら、
            if ((progress > 40)
                    && ItemStoreActivity.this.mSplashImageView.getVisibility() == View.VISIBLE) {
                anim();
            }
            if (progress > 70) {
                hideProgressBar();
            }
        }

        private void anim() { // アニメ

            if (ItemStoreActivity.this.mSplashImageView.getAnimation() != null) {
                return;
            }
        }

        /**
         * Supplies empty start and repeat callbacks, so subclasses only implement onAnimationEnd.
         */
        public abstract class AnimationAbstract implements
                Animation.AnimationListener {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        }

    }

    private void showProgressBar() {

        // Acts only when the bar exists and is GONE; the check runs on the calling thread before
        // the change is posted, so repeated calls do nothing.
        if (mProgressBar == null || mProgressBar.getVisibility() != View.GONE) {
            return;
        }

        Utils.uiThread(new Runnable() {
            public void run() {
                mProgressBar.setIndeterminate(true);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {

        // Mirror of showProgressBar: acts only when the bar is VISIBLE, so onPageFinished and
        // onProgressChanged can both call it.
        if (mProgressBar == null || mProgressBar.getVisibility() != View.VISIBLE) {
            return;
        }

        Utils.uiThread(new Runnable() {
            public void run() {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setVisibility(View.GONE);
            }
        });

    }

}

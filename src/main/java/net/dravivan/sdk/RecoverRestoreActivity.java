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

/**
 * リカバリーキーからリストアする画面を表示する
 */
public class RecoverRestoreActivity extends Activity {

	private WebView mWebView;
	/**
	 * Start URL; later URLs are checked against its host, and onDestroy clears it.
	 */
	private String mUrl;
	/**
	 * Covers the WebView; onProgressChanged reads its visibility, and clearImage nulls its
	 * drawable on teardown.
	 */
	private ImageView mSplashImageView;
	private ProgressBar mProgressBar;

	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {

		// ActionBarを非表示
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since features can't be requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ---------------------------------------------------------

		Context context = getApplicationContext();
		String token = AppC.getToken();
		Preference.getInquiryKey(context);

		// URL
		mUrl = Const.WEB_RECOVER_RESTORE
				+ "?token=" + token
				+ "&locale=" + Locale.getDefault().getLanguage();

		// If a WebView already exists, it only reloads the freshly built URL and skips building
		// the layout.
		if (mWebView != null) {
			mWebView.loadUrl(mUrl);
			mWebView.requestFocus();
			return;
		}

		// デフォルトのディスプレイを取得
		((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Webビューの初期化と設定
		mWebView = new WebView(this);

		// ベースレイアウト
		RelativeLayout baseLayout = new RelativeLayout(this);
		baseLayout.setBackgroundColor(Color.parseColor("#88000000"));
		FrameLayout.LayoutParams baseLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				
		baseLayout.addView(mWebView, webViewLayout);
		setContentView(baseLayout, baseLayoutParams);
		mSplashImageView = new ImageView(this);
		RelativeLayout.LayoutParams splashLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Added after the WebView, so it is drawn above it and fills baseLayout. No image is set
		// here.
		baseLayout.addView(mSplashImageView, splashLayoutParams);
		
		
		// プログレスバー
		ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
		// Built with the platform's default spinner style; it goes into the content frame above
		// baseLayout and starts VISIBLE.
		mProgressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams loading = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loading.gravity = Gravity.CENTER;
		view.addView(mProgressBar, loading);

		// Webビューの設定
		mWebView.getSettings().setJavaScriptEnabled(true); // JavaScriptの使用の許可
		// Page scripts reach moveWeb and close through the object named SDK.
		mWebView.addJavascriptInterface(this, "SDK"); // JavaScriptとJavaの連携
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Pages always come from the network; the next two settings let the WebView keep entered
		// form data.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		// スクロールバーをコンテンツ内に重ねて表示
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// 画面を表示
		mWebView.loadUrl(mUrl);
		mWebView.requestFocus();
	}

	// Call at Activity.finish()
	@Override
	public void onDestroy() {
		// Teardown is handed to Utils.uiThread, then the thread waits 100 ms. Exceptions are
		// swallowed so the fields are still cleared and super.onDestroy() still runs.
		try {
			Utils.uiThread(new Runnable() {
				public void run() {
					ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
					// Strips drawables from the whole tree, splash image included, before
					// removeAllViews detaches it.
					clearImage(view);
					view.removeAllViews();
					// WebViewの停止
					if (mWebView != null) {
						mWebView.stopLoading();
						mWebView.clearCache(true);
						mWebView.clearHistory();
						// Detaching the clients first stops further callbacks from reaching this
						// activity before destroy().
						mWebView.setWebChromeClient(null);
						mWebView.setWebViewClient(null);
						unregisterForContextMenu(mWebView);
						mWebView.removeAllViews();
						mWebView.destroy();
					}
				}
			});
			// 100ミリ秒待つ
			Thread.sleep(100);
		} catch (Exception e) {

		}
		mUrl = null;
		// Once null, showProgressBar and hideProgressBar return at their first check.
		mProgressBar = null;
		mWebView = null;
		super.onDestroy();
	}

	// ================================================
	// イベント
	// ================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down goes through close() so AppC hears of it.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					close();
					return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// javascriptInterfaceの場合
	@JavascriptInterface
	public void moveWeb(String link) {
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Opens the link outside this screen as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@JavascriptInterface
	public void close() {
		// AppC is told before finish(); the bridge, the back key and the close and reset schemes
		// all arrive here.
		AppC.closedRecoverRestore();
		finish();
	}

	/**
	 * Host of the current page must equal mUrl's host, ignoring case. A null current URL, a null
	 * mUrl or a start URL without a host yield false.
	 */
	private boolean isServicePage(WebView webView) {
		String current = webView.getUrl();
		if (current == null || mUrl == null) {
			return false;
		}
		String host = Uri.parse(mUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(current).getHost());
	}

	/**
	 * Depth-first. The subclass ImageButton is tested before ImageView; SeekBars also lose their
	 * progress and thumb drawables, and backgrounds are nulled everywhere.
	 */
	private static final void clearImage(View v) {
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageDrawable(null);
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(null);
		} else if (v instanceof SeekBar) {
			((SeekBar) v).setProgressDrawable(null);
			((SeekBar) v).setThumb(null);
		}
		v.setBackgroundDrawable(null);

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int l = vg.getChildCount();
			for (int i = 0; i < l; i++) {
				clearImage(vg.getChildAt(i));
			}
		}
	}

	class CustomWebViewClient extends WebViewClient {

		/**
		 * 読み込み開始の処理
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Acts only when the spinner is GONE, i.e. on pages after the first.
			showProgressBar();
		}

		/**
		 * URLの読み込み
		 *
		 * @return 読み込んだらtrue
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Only the service's own pages load here, where the SDK bridge is; other pages open in a browser below.
			if ((url.startsWith("http:") || url.startsWith("https:")) && Uri.parse(mUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
				// Same-host http(s) pages load inside the WebView.
				return false;
			}

			else if (url.startsWith("appcsdk://close")) {
				// Accepted from any page.
				close();
				return true;
			}

			else if (url.startsWith("appcsdk://restored")) {
				// Restore is ignored unless the current page is on the service host.
				if (!isServicePage(webView)) {
					return true;
				}
				String[] datas1 = url.split("token=");
				String token = datas1.length > 1 ? datas1[1] : "";
				if (!TextUtils.isEmpty(token)) {
					AppC.restored(token);
				}
				return true;
			}

			else if (url.startsWith("appcsdk://reset")) {
				// Reset, unlike restore, also closes the screen, and only from a service-host
				// page.
				if (!isServicePage(webView)) {
					return true;
				}
				// Exactly two pieces are needed. With no "token=", a repeat or an empty trailing
				// value, the token stays "" and AppC.reset is still called.
				String[] datas = url.split("token=");
				String token = "";
				if (datas.length == 2) {
					token = datas[1];
				}

				AppC.reset(token);
				close();
				return true;
			}

			else {
				// Other schemes and foreign hosts go to ACTION_VIEW. Any failure to start it is
				// swallowed, and true keeps the WebView from loading them.
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {

				}
				return true;
			}
		}

		/**
		 * ページの読み込みが完了
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressBar();
		}

		/**
		 * エラーが起きた時の処理
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The error description is appended with no separator.
			Toast.makeText(getApplicationContext(), "network error" + description, Toast.LENGTH_LONG).show();
		}
	}

	class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Two thresholds on the 0–100 progress scale: above 40, anim() is consulted while the
			// splash is visible; above 70, the spinner is hidden.
			if (progress > 40) {
				if (mSplashImageView.getVisibility() == View.VISIBLE) {
					anim();
				}
			}
			if (progress > 70) {
				hideProgressBar();
			}
		}

		private void anim() {
			// Returns early when an animation is already attached to the splash view.
			if (mSplashImageView.getAnimation() != null) {
				return;
			}
		}

		/**
		 * Only onAnimationEnd is left for subclasses.
		 */
		public abstract class AnimationAbstract implements Animation.AnimationListener {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		}
	}
	
	/**
	 * Moves the spinner only from GONE to VISIBLE. It checks on the caller's thread and posts the
	 * change through Utils.uiThread.
	 */
	private void showProgressBar() {
		if (mProgressBar == null) {
			return;
		}
		if (mProgressBar.getVisibility() != View.GONE) {
			return;
		}

		Utils.uiThread(new Runnable() {

			public void run() {
				mProgressBar.setIndeterminate(true);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});
		
	}

	/**
	 * Moves the spinner only from VISIBLE to GONE. Both onProgressChanged and onPageFinished call
	 * it; calls that find it already hidden post nothing.
	 */
	private void hideProgressBar() {
		if(mProgressBar == null) {
			return;
		}
		
		if (mProgressBar.getVisibility() != View.VISIBLE) {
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

/*
 * Opens a web page inside the app: initView sets the title bar from the "title" extra and finds
 * the WebView, then initData enables JavaScript, keeps followed links in the same view, tracks the
 * page title and loads the "URI" extra.
 */
package cn.dorridex.jingwu;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

/**
 * Shows the page under the extra "URI". The title is the extra "title", else the page's own title.
 */
public class WebViewActivity extends BaseActivity {
	private WebView webView;
	/**
	 * Set once in initView; when true, the page's own title never replaces the caller's title.
	 */
	private boolean hasTitle;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_webview);
		String title = getIntentExtra("title");
		hasTitle = !TextUtils.isEmpty(title);
		initTitleBar(hasTitle ? title : "详情", Constant.DEFAULT_LEFT_BACK, null);
		webView = (WebView) findViewById(R.id.webview);
	}

	@Override
	protected void initData() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each followed link is loaded in this same WebView, and returning true marks the
				// navigation as handled here.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (!hasTitle && !TextUtils.isEmpty(title)) {
					setText(R.id.title_name, title);
				}
			}
		});
		webView.loadUrl(getIntentExtra("URI"));
	}

	@Override
	protected void processClick(View v) {}
}

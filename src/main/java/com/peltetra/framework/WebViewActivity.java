/*
 * Hosts a payment page in a WebView, reads the payment channel and transaction id from the URLs it
 * visits, reports the payment to a server and passes the outcome back when the screen closes.
 * onCreate builds and configures the view, loads the "url" extra, then installs the WebViewClient,
 * whose shouldOverrideUrlLoading sets mPayType from the host and calls getTransid on the decoded
 * URL. For "zfb" the report is sent when a get_payment_status URL arrives; for the other types it
 * is sent from onResume once both pay type and transid are set. A server reply containing "ok"
 * sets mIsPaySuccess, and onDestroy turns that flag into a success (0) or cancel (2) result for
 * IAPOnlineWxzfbmerge.
 */
package com.peltetra.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.peltetra.Util.SdkHttpListener;

import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {
	private String mPayType = "";
	private String mTransid = "";
	private String mServerUrl = "";
	private WebView mView;
	private Hashtable<String, String> mHashtable;
	private Intent mIntent;
	private ImageView mImage;
	private boolean mIsPaySuccess;

	// 获取transid
	private void getTransid(String url) {
		// For "zfb" the first {...} span is parsed as JSON; e.g.
		// ...biz_content={"out_trade_no":"A1"} gives transid "A1". A parse error is only printed,
		// so mTransid keeps its earlier value.
		if ("zfb".equals(mPayType) && url.contains("{") && url.contains("}")) {
			try {
				String json = url.substring(url.indexOf("{"), url.indexOf("}") + 1);
				log("url.indexOf " + json);
				JSONObject obj=new JSONObject(json);
				if (json.contains("out_trade_no")) {
					mTransid=(String) obj.get("out_trade_no");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if ("guolianwx".equals(mPayType) && url.contains("transid=")) {
			// Everything after "transid=" (8 characters) up to the end is taken, so
			// "...?transid=42&x=1" gives "42&x=1".
			mTransid = url.substring(url.indexOf("transid=") + 8, url.length());
		}
	}

	private void initParam() {
		mIntent = getIntent();
		try {
			mServerUrl = mIntent.getStringExtra("server_url");
			String url = mIntent.getStringExtra("url");
			log(url);
			mView.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			 // Layout and views are looked up by resource name at runtime, so the layout must
			 // provide the ids webView1 and imageView1 that the setup below uses.
			 int layId = getResources().getIdentifier("webviewactivity_xml", "layout", getPackageName());
			 setContentView(layId);
			 mView = findViewById(getResources().getIdentifier("webView1", "id", getPackageName()));
			 mImage = findViewById(getResources().getIdentifier("imageView1", "id", getPackageName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The image acts as a close button; finishing leads to onDestroy, which reports the
		// result.
		mImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		mView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mView.getSettings().setJavaScriptEnabled(true);
		mView.getSettings().setSupportZoom(false);
		mView.getSettings().setUseWideViewPort(true);
		mView.getSettings().setLoadWithOverviewMode(true);
		mView.getSettings().setAppCacheEnabled(true);
		mView.getSettings().setDomStorageEnabled(true);
		mView.getSettings().setUserAgentString("User-Agent:Android");
		mView.getSettings().setBuiltInZoomControls(true);
		mView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mView.getSettings().setLoadsImagesAutomatically(true);
		mView.setWebChromeClient(new WebChromeClient());
		mView.clearCache(true);
		mView.clearHistory();
		mView.clearFormData();
	}

	private void log(String logstr) {
		Log.d("WebViewActivity", logstr);
	}

	private void sendPaymentToServer() {

		mHashtable = new Hashtable<String, String>();
		mHashtable.put("server_url", mServerUrl);
		mHashtable.put("transid", mTransid);
		mHashtable.put("pay_type", mPayType);
		// Both callbacks finish the screen; only a reply containing "ok" marks success, so an
		// error ends as a cancel in onDestroy.
		IAPWrapper.sendPaymentToServer(this, mHashtable, true, new SdkHttpListener() {

			@Override
			public void onError() {
				log("pay——————onError");
				finish();
			}

			@Override
			public void onResponse(String response) {
				log("onResponse====" + response);
				if(response.contains("ok")){
				    mIsPaySuccess = true;
				}
				finish();
			}
		});

	}

	private void setWebViewClient() {
		Log.d("WebViewActivity", "SDK_VWRSON = 1.1.1");
		mView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;
				// The first five characters pick the scheme: "http:" or "https" stay in this
				// handler, while anything else is handed to the system through openWithSystem and
				// not loaded here.
				String protocol = url.substring(0, 5);
				if ("http:".equals(protocol) || "https".equals(protocol)) {
					if (url.contains("https://openapi.alipay.com")) {
						mPayType = "zfb";
					} else if (url.contains("https://payh5.bbnpay.com/h5pay/singlepay_wx.php?")||url.contains("https://wx.tenpay.com")) {
						mPayType = "guolianwx";
					}
					String decode = URLDecoder.decode(url);
					getTransid(decode);
					if (!decode.contains("get_payment_status")) {
						result = false;
					} else {
						String[] split = decode.split("/");
						if (split.length > 6) {
							if (split[5].equals("get_payment_status")) {
								if ("zfb".equals(mPayType)) {
									sendPaymentToServer();
									result = false;
								} else {
									result = true;
								}
							} else {
								result = false;
							}
						} else {
							result = false;
						}
					}
				} else {
					result = true;
					openWithSystem(url);
				}
				return result;
			}

		});
	}

	private void openWithSystem(String url) {
		try {
			// 浏览器打开
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
		initParam();
		setWebViewClient();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsPaySuccess) {
		    IAPOnlineWxzfbmerge.result(0,"PAYRESULT_SUCCESS");
		}else{
		    IAPOnlineWxzfbmerge.result(2, "PAYRESULT_CANCEL");
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only back, closes the screen.
		finish();
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("WebViewActivity", "onResume");
		log("mPaytype=====" + mPayType);
		log("transid====" + mTransid);
		// Runs on every resume while the conditions hold, e.g. after returning from an external
		// payment app, so each such resume sends another report.
		if (!"".equals(mPayType) && !"".equals(mTransid) && !"zfb".equals(mPayType)) {
			sendPaymentToServer();
		}
	}

}

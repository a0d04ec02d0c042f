package com.fenlerel.pdf.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.text.TextUtilsCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigStatus;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Dialog that shows signature information as HTML in a WebView. It keeps the page scroll position
 * and the open state of details elements across recreation. Subclasses build the page with
 * loadDocument and applyContentAttributes, then call loadHtml.
 */
public abstract class BaseSignatureWebViewFragment extends DialogFragment {
	/**
	 * Guards detailsState, which is written from the JavaScript interface thread and read or
	 * replaced on the UI thread.
	 */
	private Object lock;
	protected HashMap<String, Boolean> detailsState;

	protected WebView webView;
	protected String title;
	/**
	 * Atomic because onScroll writes it from the JavaScript interface thread while the UI thread
	 * reads it when saving state or building the page.
	 */
	protected AtomicInteger scrollTop;

	/**
	 * A display density category.
	 */
	@SuppressLint("InlinedApi")
	enum DisplayDensityCategory {
		/**
		 * Low. (120dpi)
		 */
		LDPI(120, "images/mdpi/"),
		/**
		 * Medium. 160dpi.
		 */
		MDPI(160, "images/mdpi/"),
		/**
		 * High. 240dpi.
		 */
		HDPI(240, "images/hdpi/"),
		/**
		 * Extra High. 320dpi.
		 */
		XHDPI(320, "images/xhdpi/"),
		/**
		 * Extra-extra-high. 480dpi.
		 */
		XXHDPI(480, "images/xxhdpi/"),
		/**
		 * Extra-extra-extra-high. 640dpi.
		 */
		XXXHDPI(640, "images/xxxhdpi/");

		/**
		 * Filled by the static block after all constants exist, keyed by DPI. LDPI shares the mdpi
		 * image folder.
		 */
		private static SparseArray<DisplayDensityCategory> mDpiValueMap = new SparseArray<DisplayDensityCategory>();

		static {
			for (DisplayDensityCategory density : DisplayDensityCategory
					.values()) {
				mDpiValueMap.put(density.toDpi(), density);
			}
		}

		private int mDpi;
		private String mImageFolder;

		/**
		 * Create a required Density.
		 * 
		 * @param value
		 *            DPI corresponding to this density category
		 * @param imageFolder
		 *            The folder, relative to <i>assets/</i>, where images
		 *            specific to this density category are stored.
		 */
		DisplayDensityCategory(int value, String imageFolder) {
			mDpi = value;
			mImageFolder = imageFolder;
		}

		/**
		 * Get the DPI equivalent of this display density category.
		 * 
		 * @return The DPI equivalent of this display density category.
		 */
		public int toDpi() {
			return mDpi;
		}

		/**
		 * Get the folder, relative to the assets root, where
		 * resolution-specific images are stored.
		 * 
		 * @return Image folder, relative to assets
		 */
		public String getImageFolder() {
			return mImageFolder;
		}

		/**
		 * Convert the screen density from DPI to {@link DisplayDensityCategory}
		 * .
		 * 
		 * @param dpi
		 *            a density value in DPI (DisplayMetrics.densityDpi)
		 * @return the corresponding {@link DisplayDensityCategory} or
		 *         DisplayDensityCategory.HDPI if the dpi value does not conform
		 *         with any of values in {@link DisplayDensityCategory}
		 */
		public static DisplayDensityCategory fromDpi(int dpi) {
			// Only exact DPI values match. Any other density, such as 420 or 213, falls back to
			// HDPI images.
			return mDpiValueMap.get(dpi, DisplayDensityCategory.HDPI);
		}
	}

	/**
	 * Creates the fragment.
	 * 
	 * @param title
	 *            The title to give to the dialog.
	 */
	public BaseSignatureWebViewFragment(CharSequence title) {
		super();

		lock = new Object();
		detailsState = new HashMap<String, Boolean>();
		scrollTop = new AtomicInteger(0);

		// A null title throws NullPointerException here.
		this.title = title.toString();
	}

	/**
	 * Called when this fragment is saved prior to an activity being destroyed.
	 * 
	 * We save the scroll position and the open/closed state of the details
	 * elements.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (PDFTrace.isLoggable(Log.DEBUG)) {
			PDFTrace.d("BaseWebViewFragment: onSaveInstanceState");
		}
		
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read in onActivityCreated.
		outState.putInt("HTML_SCROLL_TOP", scrollTop.get());
		synchronized (lock) {
			outState.putSerializable("HTML_DETAILS_STATE", detailsState);
		}
	}
	
	/**
	 * Called to create the content view for this Fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (PDFTrace.isLoggable(Log.DEBUG)) {
			PDFTrace.d("BaseWebViewFragment: onCreateView");
		}
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.pdf_base_signature_web_view_fragment, container, false);

		webView = (WebView) view.findViewById(R.id.web_view);
		// Transparent so the dialog's own background shows behind the HTML.
		webView.setBackgroundColor(Color.TRANSPARENT);

		return view;
	}

	/**
	 * Return the DisplayDensityCategory corresponding to the screen density of
	 * the current device.
	 * 
	 * @param activity
	 *            Reference to the host activity.
	 * @return the DisplayDensityCategory corresponding to the screen density of
	 *         the device
	 */
	public static DisplayDensityCategory getDensityCategory(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		DisplayDensityCategory category = DisplayDensityCategory
				.fromDpi(displayMetrics.densityDpi);

		PDFTrace.d("Device density category: " + category.toString());

		return category;
	}

	/**
	 * Called once the host activity is created.
	 * 
	 * Restores the dialog scroll position and details state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (PDFTrace.isLoggable(Log.DEBUG)) {
			PDFTrace.d("BaseWebViewFragment: onActivityCreated");
		}
		
		super.onActivityCreated(savedInstanceState);
		
		/**
		 * Restore View state manually.
		 */
		if (savedInstanceState != null) {
			// A missing key restores the top of the page.
			scrollTop.set(savedInstanceState.getInt("HTML_SCROLL_TOP", 0));

			synchronized (lock) {
				@SuppressWarnings("unchecked")
				HashMap<String, Boolean> restored = (HashMap<String, Boolean>) savedInstanceState.getSerializable("HTML_DETAILS_STATE");
				detailsState = restored;
			}
		}
	}

	/**
	 * Destroys the WebView contents which are only used for display.
	 */
	@Override
	public void onDestroyView() {
		if (PDFTrace.isLoggable(Log.DEBUG)) {
			PDFTrace.d("BaseWebViewFragment: onDestroyView");
		}

		// Replaces the page before the view goes away, so its scripts stop calling back into this
		// fragment's view.
		webView.loadData("", "text/html", "UTF-8");

		super.onDestroyView();
	}

	/**
	 * Load HTML code into our WebView.
	 * @param html The HTML code to load.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected final void loadHtml(String html) {
		// Required for the page scripts that use jsListener, setScrollTop and scrollTo.
		webView.getSettings().setJavaScriptEnabled(true);
		
		/**
		 * Set up a Javascript interface to do things like: 
		 * - traceString() to map JS traces to PDFTrace 
		 * - open a Certificate Details Fragment when the certificate image is pressed.
		 */
		final JsListener jsListener = new JsListener();

		int apiLevel = android.os.Build.VERSION.SDK_INT;
		// The page scripts call Java through the global object named "jsListener", so this name
		// must match the HTML assets.
		webView.addJavascriptInterface(jsListener, "jsListener");

		/**
		 * Also override onJsAlert() to display an alert dialog ...
		 */
		final WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Returning true means the alert is handled here. The page's script stays blocked
				// until the OK button confirms the result or cancelling the dialog cancels it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(R.string.pdf_error_dialog_title);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				builder.show();

				return true;
			}
		};
		webView.setWebChromeClient(chromeClient);

		/**
		 * Finally, load the HTML we were given ...
		 */
		webView.loadDataWithBaseURL("file:///android_asset/pdf/signatures/", html,
				"text/html", "UTF-8", null);
	}

	/**
	 * Helper method for retrieving an asset as a String.
	 * 
	 * @param c
	 *            reference to the context
	 * @param fileName
	 *            relative path of the asset to open
	 * @return the content of the asset
	 */
	protected static String readAsset(Context c, String fileName) {
		// Any failure is logged, not thrown. The caller gets whatever was read so far, possibly an
		// empty string.
		StringBuffer buf = new StringBuffer();

		InputStream is = null;
		Reader reader = null;
		try {
			is = c.getAssets().open(fileName);
			// Assets are decoded as UTF-8 regardless of the platform default charset.
			reader = new InputStreamReader(is, "UTF-8");

			CharBuffer buffer = CharBuffer.allocate(1024);
			// read() returns -1 at end of stream. flip() limits the append to the chars just read,
			// and clear() readies the buffer. A 1500-char asset is read as 1024 chars then 476.
			while (reader.read(buffer) > 0) {
				buffer.flip();
				buf.append(buffer);
				buffer.clear();
			}
		} catch (Exception e) {
			PDFTrace.e("Exception getting base HTML: " + e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
				PDFTrace.e("Exception while closing base HTML: " + e2);
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Override this method in subclasses to find the requested certificate.
	 * 
	 * @param hexId
	 *            Reference to the requested certificate
	 * @return The requested certificate (or null if not found)
	 */
	protected PDFCertificate findCertificate(String hexId) {
		// The default finds nothing, so certificate lookup without inline hex shows no dialog
		// unless a subclass overrides this.
		return null;
	}

	/**
	 * Sets additional attributes on the base document which depend on the
	 * current state (scroll position, etc).
	 * 
	 * @param document the base document we're modifying.
	 */
	protected final void applyContentAttributes(Document document) {
		int htmlScrollTop = scrollTop.get();
		
		PDFTrace.d("setContentAttributes: scroll top= " + String.valueOf(htmlScrollTop));

		// Zero is the default, so no onload handler is added and the page opens at the top. With
		// 250 the body gets onload="setScrollTop(250, 500);".
		if (htmlScrollTop != 0) {
			document.body().attr("onload", "setScrollTop(" + String.valueOf(htmlScrollTop) + ", 500);");
		}

		// Ids absent from this document are skipped. The presence of the "open" attribute is what
		// expands a details element.
		synchronized (lock) {
			Iterator<Map.Entry<String, Boolean>> it = detailsState.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Boolean> entry = it.next();
				Element detailsElement = document.body().getElementById(entry.getKey());

				if (detailsElement != null) {
					if (entry.getValue()) {
						detailsElement.attr("open", "");
					} else {
						detailsElement.removeAttr("open");
					}
				}
			}
		}
	}

	/**
	 * Sets the type icon corresponding to the provided {@link SigType} to the
	 * given image element.
	 * 
	 * @param context Reference to the context.
	 * @param category The screen DPI category
	 * @param imageElement
	 *            The image element which will hold the icon
	 * @param sigType
	 *            The {@link SigType} value whose icon will be set.
	 */
	protected static void setTypeIcon(Context context, DisplayDensityCategory category, Element imageElement,
			SigType sigType) {
		String imageFileName = null;

		switch (sigType) {
		case CERTIFICATION:
			imageFileName = "sig_type_certify.png";

			break;
		case APPROVAL:
			imageFileName = "sig_type_sign.png";

			break;
		case TIME_STAMP:
			imageFileName = "sig_type_timestamp.png";

			break;
		case USAGE_RIGHTS:
			imageFileName = "sig_type_usage.png";

			break;
		case UNKNOWN:
			imageFileName = "sig_status_unknown.png";
			break;
		}

		// Enum values without a case leave src untouched, but alt is still set below.
		if (imageFileName != null) {
			imageElement.attr("src", category.getImageFolder() + imageFileName);
		}

		// Localized string goes to the image's "alt" attribute, displayed if the
		// image can't be loaded
		imageElement.attr("alt", sigType.getDisplayString(context));
	}

	/**
	 * Sets the timestamp icon to the given image element.
	 * 
	 * @param context Reference to the context.
	 * @param category The screen DPI category
	 * @param imageElement
	 *            The image element which will hold the icon
	 */
	protected static void setTimestampIcon(Context context, DisplayDensityCategory category, Element imageElement) {
		String imageFileName = "sig_type_timestamp.png";

		imageElement.attr("src", category.getImageFolder() + imageFileName);

		imageElement.attr("alt", SigType.TIME_STAMP.getDisplayString(context));
	}

	/**
	 * Sets the status icon corresponding to the provided {@link SigStatus}
	 * value to the given image element.
	 * 
	 * @param context Reference to the context.
	 * @param category The screen DPI category
	 * @param imageElement
	 *            The image element which will hold the icon
	 * @param sigStatus
	 *            The {@link SigStatus} value whose icon will be set.
	 */
	protected static void setStatusIcon(Context context, DisplayDensityCategory category,
			Element imageElement, SigStatus sigStatus) {
		String imageFileName = null;

		switch (sigStatus) {
		// NOT_VALIDATED, NOT_TRUSTED and NOT_SIGNED all share the unknown icon.
		case NOT_VALIDATED:
		case NOT_TRUSTED:
			imageFileName = "sig_status_unknown.png";
			break;
		case NOT_SIGNED:
			imageFileName = "sig_status_unknown.png";
			break;
		case VALID:
			imageFileName = "sig_status_valid.png";
			break;
		case INVALID:
			imageFileName = "sig_status_invalid.png";
			break;
		}

		if (imageFileName != null) {
			imageElement.attr("src", category.getImageFolder() + imageFileName);
		}

		// Localized string goes to the image's "alt" attribute, used in case
		// the image is unavailable
		imageElement.attr("alt", sigStatus.getDisplayString(context));
	}

	/**
	 * Utility method returning a fully constructed Jsoup {@link Document}
	 * instance.
	 * 
	 * @param c
	 *            Reference to the host Context (required for localization)
	 * @param fileName
	 *            Path to the file to load
	 * 
	 * @param localizableData
	 *            The data needed to localize the HTML code. Key is the ID of
	 *            the HTML element, while value is the resource ID of
	 *            corresponding string to set as the new HTML contents.
	 */
	protected static Document loadDocument(Context c, String fileName,
			Map<String, Integer> localizableData) {
		String baseHtmlText = readAsset(c, fileName);
		Document document = Jsoup.parse(baseHtmlText);
		Element body = document.body();

		// 1 means a right-to-left layout direction
		int directionality = TextUtilsCompat.getLayoutDirectionFromLocale(c.getResources().getConfiguration().locale);
		if (directionality == 1) {
			body.attr("dir", "rtl");
		}

		// localizableData must not be null. Each value must be a valid string resource id, or
		// getString throws.
		Set<Map.Entry<String, Integer>> set = localizableData.entrySet();
		Iterator<Map.Entry<String, Integer>> it = set.iterator();

		while (it.hasNext()) {
			Map.Entry<String, Integer> entry = it
					.next();
			String idToLocalize = entry.getKey();
			Integer resId = entry.getValue();
			Element remoteElement = body.getElementById(idToLocalize);

			if (remoteElement != null) {
				String localizedString = c.getResources().getString(resId);
				// html() parses the string resource as markup. Ids missing from the body are
				// skipped.
				remoteElement.html(localizedString);
			}
		}

		return document;
	}

	/**
	 * Show certificate details in a CertificateDetailsFragment. If the given
	 * hexadecimal certificate contains any characters, its content is used;
	 * otherwise the certificate is looked up through
	 * {@link #findCertificate(String)}.
	 * 
	 * @param certHex
	 *            The hexadecimal string form of the certificate.
	 * @param docCerts
	 *            Hexadecimal string of the Document certificates.
	 * @param id
	 *            ID passed on to the details fragment.
	 */
	public void showCertificateDetails(String certHex, String docCerts, String id) {
		/**
		 * First check if the certificate we're interested in was passed
		 * directly.
		 */
		if (certHex != null && certHex.length() > 0) {
			// Both hex strings are decoded only on this path. The fragment receives the raw bytes.
			byte[] cert = UtilsSE.hexStringToByteArray(certHex);
			byte[] docCertsData = UtilsSE.hexStringToByteArray(docCerts);

			CertificateDetailsFragment fragment = CertificateDetailsFragment
					.newInstance(cert, docCertsData, id);
			fragment.show(getActivity().getSupportFragmentManager(), null);

			return;
		}

		/**
		 * If not, try to find the certificate through the subclass.
		 */
		PDFCertificate sigCert = findCertificate(docCerts);

		if (sigCert != null) {
			CertificateDetailsFragment fragment = CertificateDetailsFragment
					.newInstanceForCertificate(sigCert);
			fragment.show(getActivity().getSupportFragmentManager(), null);
		}
	}

	/**
	 * A private class that implements a Javascript interface for our
	 * WebView.
	 */
	private final class JsListener {

		@JavascriptInterface
		public final void showCertDetails(String certHex, String docCerts, String id) {
			// JavaScript interface methods run on a WebView thread rather than the UI thread, so
			// showing the details fragment is handed to the UI thread.
			getActivity().runOnUiThread(new CertDetailsRunnable(certHex, docCerts, id));
		}

		/**
		 * Writes the given string to the debug trace in chunks.
		 */
		@JavascriptInterface
		public final void traceString(String data) {
			if (PDFTrace.isLoggable(Log.DEBUG)) {
				PDFTrace.d("JsListener traceString: ");

				int chunksize = 1024;
				// Each trace line carries at most 1024 chars. A 2500-char string is logged as
				// 1024, 1024 and 452.
				for (int i = 0; i < data.length(); i += chunksize) {
					int finalIndex = i + chunksize;

					if (finalIndex > data.length()) {
						finalIndex = data.length();
					}

					PDFTrace.d(data.substring(i, finalIndex));
				}
			}
		}

		/**
		 * Receives scroll top updates from the page.
		 * 
		 * @param new_scroll_top The current scroll top value of the page.
		 */
		@JavascriptInterface
		public final void onScroll(int new_scroll_top) {
			scrollTop.set(new_scroll_top);
		}

		@JavascriptInterface
		public final void onDetailsClick(String element_id, boolean open) {
			synchronized (lock) {
				// Values come from a primitive boolean, so entries stored here are never null when
				// unboxed in applyContentAttributes.
				detailsState.put(element_id, open);

				if (open) {
					int apiLevel = android.os.Build.VERSION.SDK_INT;

					// The WebView must be called on the main thread, so the call is posted to the
					// main looper. evaluateJavascript exists only from API 19; older levels inject
					// the call through loadUrl instead.
					if (apiLevel >= 19) {
						new Handler(Looper.getMainLooper()).post(new ScrollToRunnable(element_id));
					} else {
						final String id = element_id;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl("javascript:scrollTo('" + id + "');");
							}
						});
					}
				}
			}
		}

		/**
		 * Only constructed when the API level is 19 or higher, which makes the evaluateJavascript
		 * call inside reachable only there.
		 */
		@TargetApi(19)
		final class ScrollToRunnable implements Runnable {
			String element_id;

			ScrollToRunnable(String the_element_id) {
				element_id = the_element_id;
			}

			@Override
			public final void run() {
				webView.evaluateJavascript("scrollTo('" + element_id + "');", null);
			}
		}
	}

	/**
	 * Carries the JavaScript arguments onto the UI thread for showCertificateDetails.
	 */
	private final class CertDetailsRunnable implements Runnable {
		private String certHex;
		private String docCerts;
		private String id;

		public CertDetailsRunnable(String certHex, String docCerts, String id) {
			this.certHex = certHex;
			this.docCerts = docCerts;
			this.id = id;
		}

		@Override
		public final void run() {
			showCertificateDetails(certHex, docCerts, id);
		}
	}
}

/*
 * Lists every signature of the document returned by getOriginalDocument in a dialog and lets the
 * user validate them all in the background, open the revision a signature covers, jump to its
 * field in the shown document, or open a details dialog. onAttach stores the original document in
 * signedDocument and the shown one in viewDocument, and registers for document events.
 * populateList walks the signature cache into one map per row, and SignatureViewBinder draws each
 * row from that map. VerifyRequest sets the shared validating flag while verification runs, so
 * change events do not rebuild the list until it finishes and repopulates.
 */
package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFCertificateStoreImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFTimeStamp;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SignaturesListFragment extends DialogFragment implements AdapterView.OnItemClickListener, DocumentActivity.DocumentListener
{
	/**
	 * Document currently on screen, possibly a revision; used for page labels and to find a
	 * signature's widget for the goto action.
	 */
	private PDFDocument viewDocument = null;
	/**
	 * Document whose signatures are listed and verified; rows are rebuilt only when this reference
	 * changes.
	 */
	PDFDocument signedDocument = null;
	private ListView listView = null;
	private SignatureAdapter adapter = null;
	private Button validateButton = null;
	/**
	 * True from the VerifyRequest constructor until onRequestFinished; while set, document events
	 * skip populateList so the list is not rebuilt mid-verification.
	 */
	boolean validating = false;
	/**
	 * Running verification task, or null when none; the progress dialog's cancel listener reads it
	 * to cancel the task.
	 */
	VerifyRequest verifyRequest;

	@Override
	public final void onDocumentChanged(PDFDocument newDocument)
	{
		// The shown document is always tracked, but rows depend only on the original document,
		// compared by reference.
		viewDocument = newDocument;
		PDFDocument cd = Utils.getDocumentActivity(getActivity()).getOriginalDocument();
		if (signedDocument != cd)
		{
			signedDocument = cd;
			// listView is null before onCreateView and after onDestroyView, and populateList
			// dereferences it and validateButton.
			if (!validating)
				if (listView != null)
					populateList();
		}
	}

	@Override
	public final void onContentChanged()
	{
		if (!validating)
			if (listView != null)
				populateList();
	}

	@Override
	public final void onPageChanged(int newPage)
	{
		// ignore, not important for this class
	}

	@Override
	public final void onContentModeChanged(DocumentActivity.ContentMode newMode, boolean nightMode)
	{
		// ignore, not important for this class
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// No listener is registered and both documents stay null when no DocumentActivity is
		// found.
		DocumentActivity a = Utils.getDocumentActivity(activity);
		if (a != null)
		{
			signedDocument = a.getOriginalDocument();
			viewDocument = a.getDocument();
			a.addDocumentListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.pdf_signatures_list_fragment, container, false);
		validateButton = (Button) view.findViewById(R.id.btn_validate_signatures);
		validateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				// Validation depends on PDFCertificateStoreImpl, so it is refused on OS versions
				// it does not support.
				if (!PDFCertificateStoreImpl.hasRequiredOsVersion())
				{
					Utils.showMessage(getActivity(), R.string.pdf_sig_err_android_version);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.pdf_title_signatures_confirm_validate);
				builder.setMessage(R.string.pdf_msg_sig_confirm_validate);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Re-checked when the user confirms, because a verification may have
						// started or the document gone in the meantime; this keeps verifications
						// from overlapping.
						if (signedDocument == null || validating)
							return;
						try
						{
							// The constructor sets validating and shows the progress dialog before
							// the task is queued.
							verifyRequest = new VerifyRequest(signedDocument);
							BackgroundTasks.execute(verifyRequest);
						}
						catch (PDFError e)
						{
							PDFTrace.e("Error creating VerifySignaturesRequest", e);
							Utils.showError(getActivity(), e);
						}
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
			}
		});
		listView = (ListView) view.findViewById(android.R.id.list);
		// The empty view is shown whenever the adapter has zero rows.
		listView.setEmptyView(view.findViewById(R.id.list_empty));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The first population happens here rather than in onCreateView, once getActivity and both
		// views are available.
		if (!validating)
			populateList();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing these makes later document callbacks skip populateList.
		listView = null;
		validateButton = null;
	}

	@Override
	public void onDetach()
	{
		DocumentActivity a = Utils.getDocumentActivity(getActivity());
		a.removeDocumentListener(this);
		super.onDetach();
	}

	/**
	 * Background verification of every signature in one document. The constructor runs on the
	 * caller's thread and shows a progress dialog whose ProgressTracker receives progress.
	 * onCancelled forwards cancellation to cancelSignal, which verifyAllSignatures receives.
	 * onRequestFinished clears the shared state and rebuilds the list.
	 */
	final class VerifyRequest extends BackgroundTasks.DocumentTask
	{
		ProgressDialogHelper progressDialog;
		ProgressTracker signatureListener;
		final PDFCancellationSignal cancelSignal = new PDFCancellationSignal();

		VerifyRequest(PDFDocument doc) throws PDFError
		{
			super(doc);
			validating = true;
			progressDialog = ProgressDialogHelper
				.create(getActivity(), R.string.pdf_title_signatures_validate, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (verifyRequest != null)
							verifyRequest.cancel();
					}
				});
			progressDialog.show();
			signatureListener = new ProgressTracker(progressDialog.getDialog());
		}

		@Override
		protected void onCancelled()
		{
			cancelSignal.cancel();
		}

		@Override
		public final void doInBackground() throws PDFError
		{
			document.verifyAllSignatures(cancelSignal, signatureListener);
		}

		@Override
		public final void onRequestFinished(Throwable error)
		{
			// State is cleared before the activity check, so a later validation can start even if
			// this one ends while the activity is finishing.
			if (progressDialog != null)
				progressDialog.dismiss();
			validating = false;
			verifyRequest = null;
			if (getActivity() == null || getActivity().isFinishing())
				return;

			if (error != null)
				Utils.showError(getActivity(), error);

			// Rebuilding the rows makes the status icons show the new verification results.
			populateList();
		}
	}

	/**
	 * Pairs a signature with its 1-based position in the cache's findNext order, which is shown
	 * and used as its revision number.
	 */
	final class SignatureRevision
	{
		public PDFSignature signature;
		public int revision;

		public SignatureRevision(PDFSignature signature, int revision)
		{
			this.signature = signature;
			this.revision = revision;
		}
	}

	/**
	 * Binds one row view from its map. Every key holds the same PDFSignature except "Revision",
	 * which holds a SignatureRevision, so each cast relies on the from/to pairing in populateList.
	 * Returning false for unknown ids leaves those views to SimpleAdapter's default binding.
	 */
	final class SignatureViewBinder implements SimpleAdapter.ViewBinder
	{
		@Override
		public final boolean setViewValue(View view, Object data, String textRepresentation)
		{
			int id = view.getId();
			if (id == R.id.image_view_sig_type)
			{
				PDFSignature sig = (PDFSignature) data;
				// Used for any type not matched below.
				int resId = R.drawable.sig_status_unknown;

				switch (sig.getType())
				{
					case UNKNOWN:
						resId = R.drawable.sig_status_unknown;
						break;
					case CERTIFICATION:
						resId = R.drawable.sig_type_certify;
						break;
					case APPROVAL:
						resId = R.drawable.sig_type_sign;
						break;
					case TIME_STAMP:
						resId = R.drawable.sig_type_timestamp;
						break;
					case USAGE_RIGHTS:
						resId = R.drawable.sig_type_usage;
						break;
				}
				((ImageView) view).setImageResource(resId);
			}
			else if (id == R.id.image_view_sig_timestamp)
			{
				PDFSignature sig = (PDFSignature) data;
				PDFTimeStamp timestamp = null;
				try
				{
					timestamp = sig.getSigningTimeStamp();
				}
				catch (PDFError e)
				{
					PDFTrace.e("Error obtaining the signature timestamp", e);
				}

				// A timestamp icon is shown only when the signature has a signing timestamp and is
				// not itself a timestamp signature, whose type icon already shows one.
				if (timestamp != null && sig.getType() != PDFSignatureConstants.SigType.TIME_STAMP)
					((ImageView) view).setImageResource(R.drawable.sig_type_timestamp);
				else
					((ImageView) view).setImageDrawable(null);
			}
			else if (id == R.id.image_view_sig_status)
			{
				PDFSignature sig = (PDFSignature) data;
				int resId = R.drawable.sig_status_unknown;

				switch (sig.getStatus())
				{
					// These three statuses share the unknown icon; only VALID and INVALID get
					// their own.
					case NOT_TRUSTED:   // fallthrough
					case NOT_SIGNED:    // fallthrough
					case NOT_VALIDATED:
						resId = R.drawable.sig_status_unknown;
						break;
					case VALID:
						resId = R.drawable.sig_status_valid;
						break;
					case INVALID:
						resId = R.drawable.sig_status_invalid;
						break;
				}
				((ImageView) view).setImageResource(resId);
			}
			else if (id == R.id.text_sig_revision_num)
			{
				final SignatureRevision rev = (SignatureRevision) data;
				// The number fills the format argument of pdf_text_sig_revision; for example,
				// revision 3 is formatted into that string.
				String text = String.format(getActivity().getResources().getString(R.string.pdf_text_sig_revision), rev.revision);

				TextView textView = (TextView) view;
				textView.setText(text);
				// The listener is set again on every bind because row views are recycled, so it
				// always captures this row's revision.
				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v)
					{
						openRevision(rev.revision, rev.signature.getSignedContentSize());
					}
				});
			}
			else if (id == R.id.text_sig_time)
			{
				PDFSignature sig = (PDFSignature) data;
				String text = "";
				View labelFrom = null;

				// The "from" label is a sibling in the same row and is hidden when no time is
				// known.
				ViewParent parent = view.getParent();
				if (parent instanceof View)
					labelFrom = ((View) parent).findViewById(R.id.text_sig_from);

				Date signingTime = null;
				try
				{
					// The timestamp's time is preferred, and the signature's own signing time is
					// used when there is no timestamp or it has no time. If getSigningTimeStamp
					// throws, no time is shown.
					PDFTimeStamp timestamp = sig.getSigningTimeStamp();
					if (timestamp != null)
						signingTime = timestamp.getSigningTime();

					if (signingTime == null)
						signingTime = sig.getSigningTime();
				}
				catch (PDFError e)
				{
					PDFTrace.e("Error obtaining the signature timestamp", e);
				}

				if (signingTime != null)
				{
					text = Utils.formatDate(getActivity(), signingTime, Utils.TimeFormatStyle.SHORT);
					if (labelFrom != null)
						labelFrom.setVisibility(View.VISIBLE);
				}
				else
				{
					if (labelFrom != null)
						labelFrom.setVisibility(View.GONE);
				}

				((TextView) view).setText(text);
			}
			else if (id == R.id.text_sig_type)
			{
				PDFSignature sig = (PDFSignature) data;
				PDFSignatureConstants.SigType type = sig.getType();
				String text = type.getDisplayString2(getActivity());
				((TextView) view).setText(text);
			}
			else if (id == R.id.text_sig_signer_name)
			{
				PDFSignature sig = (PDFSignature) data;
				String text = "";
				try
				{
					// The certificate subject name is preferred; the signer name is used when
					// there is no certificate or the subject is empty.
					PDFCertificate cert = sig.getSigningCertificate();
					if (cert != null)
						text = cert.getSubjectName();

					if (text.length() == 0)
						text = sig.getSignerName();
				}
				catch (PDFError e)
				{
					PDFTrace.e("Error obtaining the signature certificate", e);
				}
				((TextView) view).setText(text);
			}
			else if (id == R.id.text_sig_field_name)
			{
				PDFSignature sig = (PDFSignature) data;
				String text = null;

				try
				{
					PDFSignatureFormField field = sig.getParentFormField();
					if (field != null)
						text = field.getFullName();
				}
				catch (PDFError e)
				{
					PDFTrace.e("Error getting signature field name", e);
				}

				// Null here means there is no parent field or reading it failed.
				if (text == null)
					text = getActivity().getResources().getString(R.string.pdf_undefined_field);

				((TextView) view).setText(text);
			}
			else if (id == R.id.text_sig_page_num)
			{
				// Builds a comma-separated list of the pages of visible widgets. For example,
				// visible widgets on pages 0 and 4 give the labels of both pages; if a label
				// lookup fails, the 1-based number is used instead, so page 4 gives "5". A
				// negative page adds the undefined-field text.
				PDFSignature sig = (PDFSignature) data;
				String text = "";

				PDFSignatureFormField field = null;
				WidgetAnnotation[] annots = null;
				try
				{
					field = sig.getParentFormField();
					if (field != null)
						annots = field.getAnnotations();
				}
				catch (PDFError e)
				{
					PDFTrace.e("Error getting signature field pages", e);
				}

				if (annots != null)
					for (WidgetAnnotation annot : annots)
					{
						if (annot.isVisible())
						{
							// The separator is added before each visible widget after the first,
							// whatever that widget's page value.
							if (text.length() > 0)
								text += ", ";

							int page = annot.getPage();
							if (page >= 0)
							{
								String label;
								try
								{
									label = viewDocument.getPageLabel(page);
								}
								catch (PDFError e)
								{
									label = String.valueOf(page + 1);
									ThrowableExtension.printStackTrace(e);
								}
								text += label;
							}
							else
								text += getActivity().getResources().getString(R.string.pdf_undefined_field);
						}
					}

				// An empty result with a field means it has no visible widget. An empty result
				// with no field leaves the text blank. Otherwise the list is wrapped in the
				// pdf_text_sig_page string.
				if (text.length() == 0)
				{
					if (field != null)
						text = getActivity().getResources().getString(R.string.pdf_text_sig_field_invisible);
				}
				else
					text = getActivity().getResources().getString(R.string.pdf_text_sig_page, text);

				((TextView) view).setText(text);
			}
			else
				return false;
			// Tells SimpleAdapter this view was bound here.
			return true;
		}
	}

	/**
	 * SimpleAdapter that also wires each row's overflow area to a popup of row actions.
	 */
	final class SignatureAdapter extends SimpleAdapter
	{
		SignatureAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);

			final View popupAnchor = view.findViewById(R.id.container_overflow_menu);
			// PopupMenu needs API 11. Below that the anchor is hidden, and populateList registers
			// the list for a context menu instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				popupAnchor.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v)
					{
						PopupMenu popup = new PopupMenu(getActivity(), popupAnchor);
						// Uses the position captured when this row view was bound.
						populateContextMenu(popup.getMenu(), popup.getMenuInflater(), position);
						popup.show();
					}
				});
			}
			else
				popupAnchor.setVisibility(View.GONE);

			return view;
		}
	}


	/**
	 * Rebuilds all rows from signedDocument and installs a new adapter. It needs listView and
	 * validateButton to be non-null. Validation is enabled only when at least one row exists.
	 */
	private void populateList()
	{
		// getRevisionAt looks up the "Revision" key by name, so renaming it here breaks row clicks
		// and menus.
		String[] from = new String[] { "TypeIcon", "Timestamp", "Status", "Revision", "Time", "Type", "SignerName", "Field", "Page" };
		/* An ID of a widget item which displays a field in the Map. Fields are mapped to widget items in the order listed in the array above.
		             * from[0] -> TypeIcon
		             * from[1] -> Timestamp
		             * from[2] -> Status
		             * from[3] -> Revision
		             * from[4] -> Time
		             * from[5] -> Type
		             * from[6] -> SignerName
		             * from[7] -> Field
		             * from[8] -> Page
		 */
		int[] to = new int[] { R.id.image_view_sig_type,
			R.id.image_view_sig_timestamp,
			R.id.image_view_sig_status,
			R.id.text_sig_revision_num,
			R.id.text_sig_time,
			R.id.text_sig_type,
			R.id.text_sig_signer_name,
			R.id.text_sig_field_name,
			R.id.text_sig_page_num };

		Vector<Map<String, Object>> data = new Vector<Map<String, Object>>();

		if (signedDocument != null && signedDocument.hasSignatures())
		{
			try
			{
				PDFSignatureCache signatureCache = signedDocument.getSignatureCache();
				// findNext(null) gives the first signature and findNext(s) the one after s, with
				// null at the end. rev therefore numbers the rows 1, 2, 3 in that order.
				int rev = 0;
				PDFSignature s = signatureCache.findNext(null);
				while (s != null)
				{
					++rev;
					HashMap<String, Object> item = new HashMap<String, Object>();
					SignatureRevision signatureRevision = new SignatureRevision(s, rev);

					item.put(from[0], s);    // type icon
					item.put(from[1], s);    // timestamp icon
					item.put(from[2], s);    // status
					item.put(from[3], signatureRevision);    // revision number
					item.put(from[4], s);    // time
					item.put(from[5], s);    // type
					item.put(from[6], s);    // signer name
					item.put(from[7], s);    // field
					item.put(from[8], s);    // page

					data.add(item);

					s = signatureCache.findNext(s);
				}
			}
			catch (PDFError e)
			{
				// Rows added before the error stay in the list.
				PDFTrace.e("Error loading signature list", e);
				Utils.showError(getActivity(), e);
			}
			// The signature panel is refreshed whenever the list is built from a document that has
			// signatures.
			SignaturePanel signaturePanel = Utils.getDocumentActivity(getActivity()).getSignaturePanel();
			if (signaturePanel != null)
				signaturePanel.refresh();
		}

		adapter = new SignatureAdapter(getActivity(), data, R.layout.pdf_signatures_list_item, from, to);
		adapter.setViewBinder(new SignatureViewBinder());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			registerForContextMenu(listView);

		// The button is disabled when the list is empty.
		validateButton.setEnabled(data.size() != 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SignatureRevision revision = getRevisionAt(position);
		if (revision != null)
			try
			{
				showDetails(revision.revision, revision.signature.getSignatureDataHash());
			}
			catch (PDFError e)
			{
				PDFTrace.e("Error getting signature data hash", e);
				Utils.showError(getActivity(), e);
			}
	}

	/**
	 * Returns null when the adapter item is not a map or has no "Revision" entry.
	 */
	private SignatureRevision getRevisionAt(int position)
	{
		Object item = adapter.getItem(position);
		Map<String, Object> map = item instanceof Map ? ((Map) item) : null;
		return (SignatureRevision) (map != null ? map.get("Revision") : null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == listView)
		{
			// Positions come from the adapter's menu info; -1 is used when none is given.
			int pos = menuInfo instanceof AdapterView.AdapterContextMenuInfo
				? ((AdapterView.AdapterContextMenuInfo) menuInfo).position
				: -1;

			populateContextMenu(menu, getActivity().getMenuInflater(), pos);
		}
	}

	/**
	 * Inflates the row menu and looks for the first visible widget of the row's signature in the
	 * shown document. The goto item stays visible only when one is found. The found page and
	 * annotation id are then captured for the item listeners.
	 */
	final void populateContextMenu(Menu menu, MenuInflater inflater, final int position)
	{
		inflater.inflate(R.menu.pdf_sig_item_popup, menu);

		final SignatureRevision revision = getRevisionAt(position);
		final long signedSize = revision.signature.getSignedContentSize();

		int tempPage = -1;
		PDFObjectIdentifier tempId = null;
		boolean tempFound = false;
		WidgetAnnotation[] annots = null;

		// The search runs only when the shown document is not a revision, or is a revision that
		// extends to at least the signed size. For example, if a revision ends at offset 5000 and
		// the signature covers 6000 bytes, the signature is not in that revision and goto is
		// hidden.
		if (viewDocument != null && (!viewDocument.isDocRevision() || viewDocument.getEndOffset() >= signedSize))
		{
			PDFSignature signature = revision.signature;
			if (viewDocument.isDocRevision())
				try
				{
					// the signature in the shown revision that covers the same signed content
					PDFSignatureCache signatureCache = viewDocument.getSignatureCache();
					// The first signature with an equal signed content size is taken; if none
					// matches, signature ends as null and goto stays hidden.
					signature = signatureCache.findNext(null);
					while (signature != null)
					{
						if (signature.getSignedContentSize() == signedSize)
							break;
						signature = signatureCache.findNext(signature);
					}
				}
				catch (PDFError e)
				{
					signature = null;
					PDFTrace.e("Error getting signature cache", e);
				}

			if (signature != null)
			{
				PDFSignatureFormField field = null;
				try
				{
					field = signature.getParentFormField();
					if (field != null)
						annots = field.getAnnotations();
				}
				catch (PDFError e)
				{
					PDFTrace.e("Error getting signature field name", e);
				}

				// Only the first visible widget is used as the goto target.
				if (annots != null)
					for (WidgetAnnotation annot : annots)
						if (annot.isVisible())
						{
							tempFound = true;
							tempPage = annot.getPage();
							tempId = annot.getId();
							break;
						}
			}
		}

		// These final copies let the item listeners below capture the results.
		final int page = tempPage;
		final PDFObjectIdentifier id = tempId;
		final boolean found = tempFound;

		if (!found)
			menu.findItem(R.id.sig_item_goto_field).setVisible(false);

		// One listener is set on every item; it returns true for the three handled ids and false
		// otherwise.
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public final boolean onMenuItemClick(MenuItem item)
				{
					int id_ = item.getItemId();
					if (id_ == R.id.sig_item_open_revision)
					{
						openRevision(revision.revision, signedSize);
						return true;
					}
					else if (id_ == R.id.sig_item_goto_field)
					{
						if (found)
							gotoField(page, id, true);
						return true;
					}
					else if (id_ == R.id.sig_item_show_details)
					{
						try
						{
							showDetails(revision.revision, revision.signature.getSignatureDataHash());
						}
						catch (PDFError e)
						{
							PDFTrace.e("Error getting signature data hash", e);
							Utils.showError(getActivity(), e);
						}
						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Subclasses can override this to supply their own details dialog.
	 */
	public SignatureDetailsFragment createDetailsFragment()
	{
		return new SignatureDetailsFragment();
	}

	/**
	 * The details dialog receives the revision number and the signature data hash.
	 */
	protected final void showDetails(int revision, byte[] signatureDataHash)
	{
		SignatureDetailsFragment f = createDetailsFragment();
		f.putSignatureArgs(revision, signatureDataHash);
		f.show(getActivity().getSupportFragmentManager(), "SIGNATURE_DETAILS_FRAGMENT");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.pdf_title_signatures);
		return dialog;
	}

	/**
	 * Asks the activity to open the revision that ends at the signature's signed size, then
	 * cancels this dialog.
	 */
	public void openRevision(int revNumber, long signedSize)
	{
		DocumentActivity a = Utils.getDocumentActivity(getActivity());
		a.openDocumentTask(revNumber, signedSize);
		if (getDialog() != null)
			getDialog().cancel();
	}

	/**
	 * Asks the activity to select the widget annotation on the given page, then cancels this
	 * dialog.
	 */
	public void gotoField(int page, PDFObjectIdentifier annotId, boolean showSignaturePanel)
	{
		DocumentActivity a = Utils.getDocumentActivity(getActivity());
		a.onAnnotationSelected(page, annotId, showSignaturePanel);
		if (getDialog() != null)
			getDialog().cancel();
	}
}

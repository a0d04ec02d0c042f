/*
 * Shows one certificate's details as an HTML page, either embedded through the base class's view
 * or inside an AlertDialog with Trust and Cancel buttons. The certificate is named either by a
 * signature hash, certificate hash and type kept in arguments, or by a certificate object passed
 * directly. onCreate reads these and calls startLoading, which runs a CertificateHtmlTask on
 * BackgroundTasks. The task finds the certificate by walking an issuer chain and fills a clone of
 * a shared template. onRequestFinished then, on the UI side, decides whether the certificate can
 * be trusted, updates the Trust button and loads the page. The loadTask field marks the current
 * task, so results from replaced or destroyed loads are dropped, and document changes or
 * showCertificateDetails start a fresh load.
 */
package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFCertificateBasicConstraints;
import com.fenlerel.pdf.signatures.PDFCertificateExtendedKeyUsage;
import com.fenlerel.pdf.signatures.PDFCertificateExtension;
import com.fenlerel.pdf.signatures.PDFCertificateKeyUsage;
import com.fenlerel.pdf.signatures.PDFCertificateStoreImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFTimeStamp;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shows the details of a digital certificate in an HTML page. When shown as a dialog, a "Trust" button
 * lets the user install a CA certificate into the Android trust store.
 */
public class CertificateDetailsFragment extends BaseSignatureWebViewFragment implements DocumentActivity.DocumentListener {
    // Constants
    private static final String ARG_OID_HASH = "SIG_DATA_HASH";
    /**
     * Bundle keys written by newInstance and read back in onCreate; the signature hash key's
     * string differs from its constant's name, so both sides use only the constants.
     */
    private static final String ARG_CERT_HASH = "CERT_DATA_HASH";
    private static final String ARG_CERT_TYPE = "CERT_TYPE";

    // Public methods
    public static CertificateDetailsFragment newInstance(byte[] sigDataHash, byte[] certDataHash,
                                                         String certType) {
        // The values go into arguments so they are available again when the framework recreates
        // the fragment. certType is compared in doInBackground with "sig" and "ts"; any other
        // value finds no certificate, and the load fails with PDFError -998.
        CertificateDetailsFragment fragment = new CertificateDetailsFragment();
        Bundle args = new Bundle();
        args.putByteArray(ARG_OID_HASH, sigDataHash);
        args.putByteArray(ARG_CERT_HASH, certDataHash);
        args.putString(ARG_CERT_TYPE, certType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new CertificateDetailsFragment object.
     *
     * @param cert Certificate to be displayed.
     */
    @Deprecated
    public static CertificateDetailsFragment newInstanceForCertificate(Object cert) {
        // The certificate is kept only in a field, not in arguments, so onCreate skips reading
        // arguments for this instance. Any object that is not a PDFCertificate gives null, so
        // callers must check the result.
        if (cert instanceof PDFCertificate) {
            CertificateDetailsFragment fragment = new CertificateDetailsFragment();
            fragment.certificate = (PDFCertificate) cert;
            return fragment;
        }
        else {
            PDFTrace.e("CertificateDetailsFragment: Bad certificate object received.");
            return null;
        }
    }

    // Overrides
    @Override
    public void onDocumentChanged(PDFDocument vDocument) {
        // The parameter is not used; the document is fetched again from the host, and loading
        // restarts only when the reference differs, so repeated notifications for the same
        // document do not reload.
        PDFDocument newDocument = Utils.getDocumentHost(getActivity()).getDocument();
        if (document != newDocument) {
            document = newDocument;
            startLoading();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once a dialog exists, no view is returned to the framework; onCreateDialog calls this
        // method itself to get the page view it puts into the dialog.
        if (getDialog() != null) return null;
        if (PDFTrace.isLoggable(3))
            PDFTrace.d("CertificateDetailsFragment: onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When newInstanceForCertificate set the certificate, arguments are ignored. With neither
        // a certificate nor arguments the fragment dismisses itself before registering as a
        // listener, yet onDestroy still calls removeDocumentListener.
        if (certificate == null) {
            Bundle args = getArguments();
            if (args == null) {
                dismiss();
                return;
            }
            sigDataHash = args.getByteArray(ARG_OID_HASH);
            certDataHash = args.getByteArray(ARG_CERT_HASH);
            certType = args.getString(ARG_CERT_TYPE);
        }
        // The document is taken before the listener is added, and loading starts only after both,
        // so the first load uses the host's current document.
        document = Utils.getDocumentHost(getActivity()).getDocument();
        Utils.getDocumentHost(getActivity()).addDocumentListener(this);
        startLoading();
    }

    @Override
    public void onDestroy() {
        // Clearing loadTask makes a task that is still running return early from
        // onRequestFinished, because it no longer equals loadTask.
        Utils.getDocumentHost(getActivity()).removeDocumentListener(this);
        document = null;
        loadTask = null;
        super.onDestroy();
    }

    /**
     * A load is skipped when no live activity exists. A non-null sigDataHash selects the
     * signature-cache lookup; otherwise the fragment's own certificate is used. Assigning loadTask
     * replaces any earlier task, whose result is then ignored.
     */
    private void startLoading() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        if (sigDataHash != null)
            loadTask = new CertificateHtmlTask(activity, document, sigDataHash, certType, certDataHash);
        else
            loadTask = new CertificateHtmlTask(activity, certificate);
        BackgroundTasks.execute(loadTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only after super.onStart has shown it. The enabled state is
        // applied again here because onRequestFinished may have run before the buttons existed.
        AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null) {
            Button okButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
            if (okButton != null) okButton.setEnabled(canTrust);
        }
    }

    /**
     * Walks from the fragment's certificate up through getIssuerCert, comparing each data hash
     * with the hex-decoded argument, and returns the first match. It returns null when no link
     * matches (the loop ends with cert null), when the certificate field is null as in the
     * argument-based path, or on PDFError.
     */
    @Override
    @Deprecated
    protected PDFCertificate findCertificate(String hashHex) {
        PDFCertificate cert = null;
        if (certificate != null) {
            try {
                byte[] hash = UtilsSE.hexStringToByteArray(hashHex);
                cert = certificate;
                while (cert != null) {
                    if (Arrays.equals(cert.getCertificateDataHash(), hash)) return cert;
                    cert = cert.getIssuerCert();
                }
            } catch (PDFError e) {
                ThrowableExtension.printStackTrace(e);
                cert = null;
            }
        }
        return cert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflater comes from the builder's context so the page view is inflated with the
        // dialog's theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pdf_title_certificate_details);
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = onCreateView(inflater, null, savedInstanceState);
        builder.setView(view);
        // The Trust button is enabled only while canTrust is true (see onStart and
        // onRequestFinished); AlertDialog dismisses the dialog after this listener runs.
        builder.setPositiveButton(R.string.pdf_btn_trust, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //show Android trust UI
                if (!PDFCertificateStoreImpl.hasRequiredOsVersion()) {
                    Utils.showMessage(getActivity(), R.string.pdf_sig_err_android_version);
                    return;
                }
                // This uses the certificate of the last finished load that can be trusted. Without
                // one, the click does nothing.
                if (loadedCertificate != null) {
                    try {
                        // KeyChain's install intent opens the system certificate installer with
                        // the certificate bytes and subject name. It is started from the activity,
                        // so the result goes to the activity's onActivityResult with request code
                        // 17203, not to this fragment.
                        Intent intent = KeyChain.createInstallIntent();
                        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, loadedCertificate.getCertificateData());
                        intent.putExtra(KeyChain.EXTRA_NAME, loadedCertificate.getSubjectName());
                        getActivity().startActivityForResult(intent, CERT_TRUST_REQUEST_CODE);
                    }
                    catch (android.content.ActivityNotFoundException e) {
                        PDFTrace.e("Error creating intent for certificate trust", e);
                        Utils.showError(getActivity(), e);
                    }
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.pdf_btn_cancel, null);
        return builder.create();
    }

    @Override
    public void showCertificateDetails(String hashHex, String certHash, String certType) {
        // The three arguments match the data-sig-hash, data-cert-hash and data-cert-type
        // attributes written on the issuer element in doInBackground. A null or empty signature
        // hash is ignored, so this switch works only when a signature hash is known. Clearing
        // certificate makes startLoading take the signature path.
        if (hashHex == null || hashHex.length() == 0) return;
        this.sigDataHash = UtilsSE.hexStringToByteArray(hashHex);
        this.certDataHash = UtilsSE.hexStringToByteArray(certHash);
        this.certType = certType;
        this.certificate = null;
        // The blank page replaces the previous certificate's details at once, so they are not left
        // on screen while the new load runs or after it fails.
        loadHtml("<html></html>"); //if load fails, an empty page will be shown
        startLoading();
    }

    /**
     * Only document changes start a reload; content, page and mode notifications are ignored.
     */
    @Override
    public void onContentChanged() {}

    @Override
    public void onPageChanged(int pageIndex) {}

    @Override
    public void onContentModeChanged(DocumentActivity.ContentMode mode, boolean nightMode) {}

    // Protected members/methods
    protected boolean canTrust = false;

    /**
     * Builds the map that maps elements defined in page's template, from ids to string resources.
     */
    protected static Map<String, Integer> buildCaptionMap() {
        // LinkedHashMap keeps insertion order. The four *_critical ids share one string resource.
        // The map is used only when the shared template is first built in doInBackground.
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        map.put("group_caption_general",    R.string.pdf_cert_detail_group_caption_general);
        map.put("caption_status",           R.string.pdf_cert_detail_caption_status);
        map.put("caption_issued_to",        R.string.pdf_cert_detail_caption_issued_to);
        map.put("caption_issued_by",        R.string.pdf_cert_detail_caption_issued_by);
        map.put("caption_valid_from",       R.string.pdf_cert_detail_caption_valid_from);
        map.put("caption_valid_to",         R.string.pdf_cert_detail_caption_valid_to);
        map.put("group_caption_details",    R.string.pdf_cert_detail_group_caption_details);
        map.put("caption_version",          R.string.pdf_cert_detail_caption_version);
        map.put("caption_subject",          R.string.pdf_cert_detail_caption_subject);
        map.put("caption_subject_uid",      R.string.pdf_cert_detail_caption_subject_uid);
        map.put("caption_issuer",           R.string.pdf_cert_detail_caption_issuer);
        map.put("caption_issuer_uid",       R.string.pdf_cert_detail_caption_issuer_uid);
        map.put("caption_serial",           R.string.pdf_cert_detail_caption_serial);
        map.put("caption_sign_algorithm",   R.string.pdf_cert_detail_caption_sign_algorithm);
        map.put("caption_public_key",       R.string.pdf_cert_detail_caption_public_key);
        map.put("caption_fingerprint_sha1", R.string.pdf_cert_detail_caption_fingerprint_sha1);
        map.put("group_caption_extensions", R.string.pdf_cert_detail_group_caption_extensions);
        map.put("caption_extn_ku_critical", R.string.pdf_cert_detail_caption_extn_critical);
        map.put("caption_extn_ku",          R.string.pdf_cert_detail_caption_extn_ku);
        map.put("caption_extn_xku_critical", R.string.pdf_cert_detail_caption_extn_critical);
        map.put("caption_extn_xku",         R.string.pdf_cert_detail_caption_extn_xku);
        map.put("caption_extn_bc_critical", R.string.pdf_cert_detail_caption_extn_critical);
        map.put("caption_extn_bc_ca",       R.string.pdf_cert_detail_caption_extn_bc_ca);
        map.put("caption_extn_bc_pathlen",  R.string.pdf_cert_detail_caption_extn_bc_pathlen);
        map.put("caption_extn_extn_id",     R.string.pdf_cert_detail_caption_extn_extn_id);
        map.put("caption_extn_critical",    R.string.pdf_cert_detail_caption_extn_critical);
        map.put("caption_extn_value",       R.string.pdf_cert_detail_caption_extn_extn_value);
        return map;
    }

    // Private implementation
    private static org.jsoup.nodes.Document cachedTemplate = null;
    /**
     * A non-null sigDataHash selects the signature lookup in startLoading; certDataHash and
     * certType then pick the certificate and which chain to search.
     */
    private byte[] sigDataHash = null;
    private byte[] certDataHash = null;
    private String certType = null;
    private PDFDocument document = null;
    /**
     * certificate is the input given by newInstanceForCertificate; loadedCertificate is the result
     * of the last finished load, set only when it can be trusted and read by the Trust button.
     */
    private PDFCertificate certificate = null;
    private PDFCertificate loadedCertificate = null;
    /**
     * Request code passed with the install intent; the result arrives at the hosting activity.
     */
    private static final int CERT_TRUST_REQUEST_CODE = 17203;

    public CertificateDetailsFragment() {
        // Gives the base class the template asset path; doInBackground loads the same path into
        // cachedTemplate.
        super("pdf/signatures/cert_details.html");
    }

    /**
     * Identity marks the current load: onRequestFinished compares itself against this field, and
     * the field is null after a load finishes or the fragment is destroyed.
     */
    BackgroundTasks.BackgroundTask loadTask;

    /**
     * Background task that finds the certificate and builds its details HTML page.
     */
    final class CertificateHtmlTask extends BackgroundTasks.BackgroundTask {
        /**
         * The task's fields shadow the fragment's fields of the same names. They are captured at
         * construction, so later changes by showCertificateDetails do not affect a task already
         * running.
         */
        final Activity activity;

        /**
         * Starts as an empty page and is replaced by the filled document only at the end of
         * doInBackground.
         */
        String html = "<html></html>";

        final PDFDocument document;
        final byte[] sigDataHash;
        final String certType;
        final byte[] certDataHash;
        /**
         * Not final: the second constructor sets it, and the first leaves it for doInBackground to
         * find.
         */
        PDFCertificate certificate;

        CertificateHtmlTask(Activity activity, PDFDocument vDocument, byte[] sigDataHash, String vCertType, byte[] vCertDataHash) {
            document = vDocument;
            this.sigDataHash = sigDataHash;
            certType = vCertType;
            certDataHash = vCertDataHash;
            this.activity = activity;
        }

        CertificateHtmlTask(Activity activity, PDFCertificate vCertificate) {
            this.activity = activity;
            certificate = vCertificate;
            document = null;
            sigDataHash = null;
            certType = null;
            certDataHash = null;
        }

        @Override
        public void doInBackground() throws PDFError {
            // The signature path needs a document. Without one the method returns at once, leaving
            // the empty page; onRequestFinished then loads that page with no error and the Trust
            // button disabled.
            if (sigDataHash != null) {
                if (document == null) return;
                PDFSignature sig = new PDFSignatureCache(document).find(sigDataHash);
                if (sig == null) {
                    PDFTrace.e("Could not find signature by its data hash");
                    // A missing signature is reported through PDFError.throwError with code -998,
                    // the same code used when no certificate is found.
                    PDFError.throwError(-998);
                }
                // Walks from the signing certificate up the issuer chain and keeps the first
                // certificate whose data hash equals certDataHash. For a chain leaf, intermediate,
                // root with certDataHash equal to the root's hash, three comparisons run and
                // certificate becomes the root; with no match it stays null.
                if ("sig".equals(certType)) {
                    PDFCertificate cert = sig.getSigningCertificate();
                    while (cert != null) {
                        if (Arrays.equals(certDataHash, cert.getCertificateDataHash())) {
                            certificate = cert;
                            break;
                        }
                        cert = cert.getIssuerCert();
                    }
                }
                else if ("ts".equals(certType)) {
                    // A signature without a time stamp leaves certificate null, which fails below.
                    PDFTimeStamp ts = sig.getSigningTimeStamp();
                    if (ts != null) {
                        PDFCertificate cert = ts.getTimeStampCertificate();
                        while (cert != null) {
                            if (Arrays.equals(certDataHash, cert.getCertificateDataHash())) {
                                certificate = cert;
                                break;
                            }
                            cert = cert.getIssuerCert();
                        }
                    }
                }
            }
            // Both paths end here, so a certificate that was not found, an unknown certType or a
            // broken chain each give PDFError -998.
            if (certificate == null) {
                PDFTrace.e("Could not find certificate by its data hash");
                throw new PDFError(-998);
            }

            // The static template is built once with the caption map and shared by all instances;
            // later loads clone it instead of reading the asset again.
            if (cachedTemplate == null) {
                cachedTemplate = loadDocument(activity, "pdf/signatures/cert_details.html", buildCaptionMap());
            }

            //build html file itself
            html = readAsset(activity, title);
            Context context = activity;
            DisplayDensityCategory density = getDensityCategory(activity);
            // Filling a clone keeps the cached template unfilled for the next load.
            Document doc = cachedTemplate.clone();
            Element groupGeneral = doc.body().getElementById("main_group_general");
            PDFSignatureConstants.CertStatus certStatus = certificate.getStatus();
            Element icon = groupGeneral.getElementById("cert_status_icon");    //NON-NLS
            setStatusIcon(context, density, icon, certStatus.toSigStatus());
            groupGeneral.getElementById("cert_status").text(certStatus.getDisplayString(context)); //NON-NLS
            groupGeneral.getElementById("cert_issued_to").text(certificate.getSubjectName()); //NON-NLS
            Element issuerElement = groupGeneral.getElementById("cert_issued_by"); //NON-NLS
            issuerElement.text(certificate.getIssuerName());
            PDFCertificate issuerCert = certificate.getIssuerCert();
            // With a known issuer certificate, the issuer name carries the hashes and type that
            // showCertificateDetails receives; the type defaults to "sig" when none was given.
            // Without one, the onclick handler and cert_link class are removed so the name shows
            // as plain text.
            if (issuerCert != null) {
                issuerElement.attr("data-cert-hash", UtilsSE.byteArrayToHexString(issuerCert.getCertificateDataHash())); //NON-NLS
                if (sigDataHash != null) {
                    issuerElement.attr("data-sig-hash", UtilsSE.byteArrayToHexString(sigDataHash)); //NON-NLS
                }
                issuerElement.attr("data-cert-type", certType != null ? certType : "sig");
            }
            else {
                issuerElement.removeAttr("onclick");
                issuerElement.removeClass("cert_link");
            }
            groupGeneral.getElementById("cert_valid_from").text(Utils.formatDate(context, //NON-NLS
                    certificate.getValidFrom(), Utils.TimeFormatStyle.LONG));
            groupGeneral.getElementById("cert_valid_to").text(Utils.formatDate(context, //NON-NLS
                    certificate.getValidTo(), Utils.TimeFormatStyle.LONG));
            Element groupDetails = doc.body().getElementById("main_group_details");
            groupDetails.getElementById("cert_version").text(String.valueOf(certificate.getVersion()));
            groupDetails.getElementById("cert_subject").text(certificate.getSubject());
            byte[] subjectUID = certificate.getSubjectUID();
            // getSubjectUID must return an array, empty when there is no UID, since its length is
            // read directly; an empty array removes the whole row rather than showing a blank
            // value.
            if (subjectUID.length > 0) {
                groupDetails.getElementById("cert_subject_uid").text(UtilsSE.byteArrayToHexStringFormatted(subjectUID));
            }
            else {
                groupDetails.getElementById("group_cert_subject_uid").remove(); //NON-NLS
            }
            groupDetails.getElementById("cert_issuer").text(certificate.getIssuer());
            byte[] issuerUID = certificate.getIssuerUID();
            if (issuerUID.length > 0) {
                groupDetails.getElementById("cert_issuer_uid").text(UtilsSE.byteArrayToHexStringFormatted(issuerUID));
            }
            else {
                groupDetails.getElementById("group_cert_issuer_uid").remove(); //NON-NLS
            }
            groupDetails.getElementById("cert_serial").text(UtilsSE.byteArrayToHexStringFormatted(certificate.getSerialNumber()));
            // One line combines the digest and encryption algorithm display names through a format
            // string.
            groupDetails.getElementById("cert_sign_algorithm").text(context.getResources().getString(R.string.pdf_cert_detail_combined_algorithm, //NON-NLS
                    certificate.getSigningDigestAlgorithm().getDisplayString(context),
                    certificate.getSigningEncryptAlgorithm().getDisplayString(context)));
            groupDetails.getElementById("cert_public_key").text(context.getResources().getString(R.string.pdf_text_cert_public_key,
                    certificate.getPublicKeyAlgorithm().getDisplayString(context), certificate.getPublicKeySize()));
            // The value shown as the SHA-1 fingerprint is the same data hash used above to find
            // the certificate.
            groupDetails.getElementById("cert_fingerprint_sha1").text(UtilsSE.byteArrayToHexStringFormatted(certificate.getCertificateDataHash()));
            Element groupExtensions = doc.body().getElementById("main_group_extensions");
            int numExt = certificate.getNumExtensions();
            // A count of zero or less removes the whole extensions group, so the key usage,
            // extended key usage and basic constraints groups are not filled either.
            if (numExt <= 0) {
                groupExtensions.remove();
            }
            else {
                Element keyUsage = groupExtensions.getElementById("group_cert_extn_ku");   //NON-NLS
                PDFCertificateKeyUsage ku = certificate.getKeyUsage();
                if (ku != null) {
                    keyUsage.getElementById("cert_extn_ku_type").text(ku.getType().getDisplayString(context));    //NON-NLS
                    keyUsage.getElementById("cert_extn_ku_critical").text(context.getResources().getString(ku.isCritical() ? R.string.pdf_yes : R.string.pdf_no));
                    EnumSet<PDFSignatureConstants.CertKeyUsage> kuSet = ku.getKeyUsageSet();
                    Element kuValue = keyUsage.getElementById("cert_extn_ku");  //NON-NLS
                    // Each usage gets a clone of the placeholder row, inserted before it in set
                    // order, and the placeholder is removed afterwards. Two usages leave two rows;
                    // an empty set leaves none.
                    for (PDFSignatureConstants.CertKeyUsage curKU : kuSet) {
                        Element newValue = kuValue.clone();
                        newValue.text(curKU.getDisplayString(context));
                        kuValue.before(newValue);
                    }
                    kuValue.remove();
                }
                else {
                    keyUsage.remove();
                }
                Element keyUsageExt = groupExtensions.getElementById("group_cert_extn_xku");   //NON-NLS
                PDFCertificateExtendedKeyUsage xku = certificate.getExtendedKeyUsage();
                if (xku != null) {
                    keyUsageExt.getElementById("cert_extn_xku_type").text(xku.getType().getDisplayString(context)); //NON-NLS
                    keyUsageExt.getElementById("cert_extn_xku_critical").text(context.getResources().getString(xku.isCritical() ? R.string.pdf_yes : R.string.pdf_no));
                    Element kuValue = keyUsageExt.getElementById("cert_extn_xku");
                    for (PDFSignatureConstants.CertXKeyUsage curXKU : xku.getXKeyUsageSet()) {
                        Element newValue = kuValue.clone();
                        newValue.text(curXKU.getDisplayString(context));
                        kuValue.before(newValue);
                    }
                    // Usages with no display name follow the known ones, shown as the strings
                    // returned by getUnknownXKeyUsage.
                    int numUnknown = xku.getNumUnknownXKeyUsages();
                    for (int i = 0; i < numUnknown; i++) {
                        Element newValue = kuValue.clone();
                        newValue.text(xku.getUnknownXKeyUsage(i));
                        kuValue.before(newValue);
                    }
                    kuValue.remove();
                }
                else {
                    keyUsageExt.remove();
                }
                Element constraints = groupExtensions.getElementById("group_cert_extn_bc");    //NON-NLS
                PDFCertificateBasicConstraints bc = certificate.getBasicConstraints();
                if (bc != null) {
                    constraints.getElementById("cert_extn_bc_type").text(bc.getType().getDisplayString(context));   //NON-NLS
                    constraints.getElementById("cert_extn_bc_critical").text(context.getResources().getString(bc.isCritical() ? R.string.pdf_yes : R.string.pdf_no));
                    constraints.getElementById("cert_extn_bc_ca").text(context.getResources().getString(bc.isCA() ? R.string.pdf_yes : R.string.pdf_no));
                    // A negative path length means none is set: -1 shows the undefined-field text,
                    // while 0 shows "0".
                    constraints.getElementById("cert_extn_bc_pathlen").text(bc.getPathLen() >= 0 ? String.valueOf(bc.getPathLen())
                            : context.getResources().getString(R.string.pdf_undefined_field));
                }
                else {
                    constraints.remove();
                }
                Element extension = groupExtensions.getElementById("group_cert_extn");  //NON-NLS
                // All other extensions get a cloned generic row; the three types shown in their
                // own groups are skipped. Only UNKNOWN extensions keep the id row, and each value
                // is shown as formatted hex.
                for (int i = 0; i < numExt; i++) {
                    PDFCertificateExtension ext = certificate.getExtension(i);
                    if (ext.getType() == PDFSignatureConstants.CertExtensionType.KEY_USAGE
                        || ext.getType() == PDFSignatureConstants.CertExtensionType.EXTENDED_KEY_USAGE
                        || ext.getType() == PDFSignatureConstants.CertExtensionType.BASIC_CONSTRAINTS) continue;
                    Element newC = extension.clone();
                    newC.getElementById("cert_extn_type").text(ext.getType().getDisplayString(context));   //NON-NLS
                    if (ext.getType() == PDFSignatureConstants.CertExtensionType.UNKNOWN) {
                        newC.getElementById("cert_extn_id").text(ext.getId());
                    }
                    else {
                        newC.getElementById("group_cert_extn_id").remove();
                    }
                    newC.getElementById("cert_extn_critical").text(context.getResources().getString(ext.isCritical() ? R.string.pdf_yes : R.string.pdf_no));
                    newC.getElementById("cert_extn_val").text(UtilsSE.byteArrayToHexStringFormatted(ext.getValue()));
                    extension.before(newC);
                }
                extension.remove();
            }
            // Content attributes are applied after filling and before serialization, so they end
            // up in the produced html.
            applyContentAttributes(doc);
            html = doc.outerHtml();
        }

        @Override
        public void onRequestFinished(Throwable err) {
            // A task that has been replaced by a newer load or cleared by onDestroy drops its
            // result.
            if (loadTask != this) return;

            loadTask = null;

            // Inside this task, certificate refers to the task's own field (the one found by
            // doInBackground), not the fragment's field of the same name.
            Activity activity = getActivity();
            // With no live activity the result is dropped; loadTask is already cleared, so a later
            // startLoading is not blocked.
            if (activity == null || activity.isFinishing()) return;

            // canTrust is worked out again on each finish. It is true only with no error, a found
            // certificate, at least API 14 and basic constraints marking a CA; a certificate
            // without basic constraints gives false. A PDFError here becomes the load error.
            canTrust = false;
            if (err == null && certificate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    PDFCertificateBasicConstraints bc = certificate.getBasicConstraints();
                    if (bc != null) {
                        canTrust = bc.isCA();
                    }
                } catch (PDFError e) {
                    err = e;
                    ThrowableExtension.printStackTrace(e);
                }
            }

            // Clearing loadedCertificate when it cannot be trusted makes a later Trust click do
            // nothing.
            loadedCertificate = canTrust ? certificate : null;
            AlertDialog dlg = (AlertDialog) getDialog();
            // On error the dialog is dismissed and the error shown, and the page is not updated;
            // on success the button state is set before the page loads, and onStart applies it
            // again if the buttons did not exist yet.
            if (err != null) {
                if (dlg != null) dlg.dismiss();
                Utils.showError(activity, err);
            }
            else {
                if (dlg != null) {
                    Button okButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
                    if (okButton != null) okButton.setEnabled(canTrust);
                }
                loadHtml(html);
            }
        }
    }
}

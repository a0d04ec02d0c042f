/*
 * Shows the details of one PDF signature, found by its data hash, as an HTML page that is built
 * from a template and handed to the web view base class. onCreate reads the revision number and
 * hash that putSignatureArgs stored, takes the current document from the hosting document
 * activity, registers for document events and starts a DetailsLoader. The loader looks the
 * signature up in a PDFSignatureCache and loads the template with localized captions. It then
 * fills the general, PDF attribute, signing, timestamp, certificate chain and modification groups,
 * removes the elements that do not apply, and serializes the result to a string. The shared task
 * field marks the one loader whose result may still be shown, so a reload after a document change
 * or a destroy discards older results.
 */
package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFDocMDPSignatureReference;
import com.fenlerel.pdf.signatures.PDFFieldMDPSignatureReference;
import com.fenlerel.pdf.signatures.PDFMDResult;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFSignatureReference;
import com.fenlerel.pdf.signatures.PDFTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Dialog-capable fragment whose title is set in onCreateDialog. It listens to the document
 * activity only so it can rebuild the details when the open document is replaced.
 */
public class SignatureDetailsFragment extends BaseSignatureWebViewFragment implements DocumentActivity.DocumentListener
{
    public SignatureDetailsFragment()
    {
        // The base class receives the same template path that DetailsLoader later loads itself in
        // doInBackground.
        super("pdf/signatures/sig_details.html");
    }

    /**
     * Stays 0 until onCreate reads it from the arguments, where a missing key yields 1 instead.
     */
    private int      revisionNum = 0;
    private byte[]   dataHash    = null;
    /**
     * The loader whose result may still be shown. onRequestFinished compares against it, so
     * assigning a new loader or null here makes any earlier loader's result be ignored.
     */
    BackgroundTasks.BackgroundTask task;
    /**
     * Compared by reference in onDocumentChanged to decide whether a reload is needed; cleared in
     * onDestroy.
     */
    private PDFDocument document = null;

    /**
     * Must run before the fragment is created, because onCreate reads these two keys from
     * getArguments. The second parameter is stored as the signature data hash that later locates
     * the signature in the cache. Each call replaces the whole arguments bundle.
     */
    public final void putSignatureArgs(int revisionNum, byte[] background) {
        Bundle arguments = new Bundle();
        arguments.putInt("SIG_REV_NUM", revisionNum);
        arguments.putByteArray("SIG_DATA_HASH", background);
        setArguments(arguments);
    }

    /**
     * Maps placeholder keys in the template to string resource IDs for loadDocument, with
     * LinkedHashMap keeping insertion order. The map is static and built fresh on each call, so
     * the loader can build it without touching fragment state.
     */
    protected static Map<String, Integer> buildCaptionMap()
    {
        LinkedHashMap<String, Integer> captions = new LinkedHashMap<>();

        captions.put("group_caption_general",                R.string.pdf_sig_detail_group_caption_general);
        captions.put("caption_revision",                     R.string.pdf_sig_detail_caption_revision);
        captions.put("caption_signing_time",                 R.string.pdf_sig_detail_caption_signing_time);
        captions.put("signing_time_type_ts",                 R.string.pdf_sig_detail_signing_time_secure);
        captions.put("signing_time_type_local",              R.string.pdf_sig_detail_signing_time_local);
        captions.put("caption_field",                        R.string.pdf_sig_detail_caption_field);

        captions.put("group_caption_pdf_attributes",         R.string.pdf_sig_detail_group_caption_pdf_attributes);
        captions.put("caption_pdf_name",                     R.string.pdf_sig_detail_caption_pdf_name);
        captions.put("caption_pdf_contact_info",             R.string.pdf_sig_detail_caption_pdf_contact_info);
        captions.put("caption_pdf_sigining_time",            R.string.pdf_sig_detail_caption_pdf_sigining_time);
        // The PDF dictionary signing time is tagged with the same string as the local signing time
        // marker in the general group.
        captions.put("pdf_signing_time_type",                R.string.pdf_sig_detail_signing_time_local);
        captions.put("caption_pdf_location",                 R.string.pdf_sig_detail_caption_pdf_location);
        captions.put("caption_pdf_reason",                   R.string.pdf_sig_detail_caption_pdf_reason);

        captions.put("group_caption_signing",                R.string.pdf_sig_detail_group_caption_signing);
        captions.put("caption_sign_status",                  R.string.pdf_sig_detail_caption_sign_status);
        captions.put("caption_content_algorithm",            R.string.pdf_sig_detail_caption_content_algorithm);
        captions.put("caption_sign_algorithm",               R.string.pdf_sig_detail_caption_sign_algorithm);

        captions.put("group_caption_timestamp",              R.string.pdf_sig_detail_group_caption_timestamp);
        captions.put("caption_timestamp_status",             R.string.pdf_sig_detail_caption_timestamp_status);
        captions.put("caption_timestamp_time",               R.string.pdf_sig_detail_caption_timestamp_time);
        captions.put("caption_timestamp_accuracy",           R.string.pdf_sig_detail_caption_timestamp_accuracy);
        captions.put("caption_timestamp_message_algorithm",  R.string.pdf_sig_detail_caption_timestamp_message_algorithm);
        captions.put("caption_timestamp_algorithm",          R.string.pdf_sig_detail_caption_timestamp_algorithm);
        captions.put("caption_tsa_name",                     R.string.pdf_sig_detail_caption_tsa_name);

        captions.put("group_caption_ts_cert_chain",          R.string.pdf_sig_detail_group_caption_timestamp_cert_chain);
        // The timestamp chain and signer chain captions point at the same string resources; only
        // the keys differ, because the template holds two separate chain groups.
        captions.put("caption_ts_cert_chain_status",         R.string.pdf_sig_detail_caption_cert_chain_status);
        captions.put("caption_ts_cert_chain_validation_time",R.string.pdf_sig_detail_caption_cert_chain_validation_time);
        captions.put("caption_ts_cert_chain_ver_info_available",    R.string.pdf_sig_detail_caption_cert_chain_ltv_enabled);
        captions.put("caption_ts_cert_chain_validity_ts",    R.string.pdf_sig_detail_caption_cert_chain_validity_ts);
        captions.put("caption_ts_cert_chain_expiration_time",R.string.pdf_sig_detail_caption_cert_chain_expiration_time);
        captions.put("caption_ts_cert_chain_list",           R.string.pdf_sig_detail_caption_cert_chain_list);

        captions.put("group_caption_cert_chain",             R.string.pdf_sig_detail_group_caption_cert_chain);
        captions.put("caption_cert_chain_status",            R.string.pdf_sig_detail_caption_cert_chain_status);
        captions.put("caption_cert_chain_validation_time",   R.string.pdf_sig_detail_caption_cert_chain_validation_time);
        captions.put("caption_cert_chain_ver_info_available",       R.string.pdf_sig_detail_caption_cert_chain_ltv_enabled);
        captions.put("caption_cert_chain_validity_ts",       R.string.pdf_sig_detail_caption_cert_chain_validity_ts);
        captions.put("caption_cert_chain_expiration_time",   R.string.pdf_sig_detail_caption_cert_chain_expiration_time);
        captions.put("caption_cert_chain_list",              R.string.pdf_sig_detail_caption_cert_chain_list);

        captions.put("group_caption_modifications",          R.string.pdf_sig_detail_group_caption_modifications);
        captions.put("caption_mod_status",                   R.string.pdf_sig_detail_caption_mod_status);
        captions.put("caption_mdp_permissions",              R.string.pdf_sig_detail_caption_mdp_permissions);
        captions.put("caption_field_lock_action",            R.string.pdf_sig_detail_caption_field_lock_action);
        captions.put("caption_lock_field_list",              R.string.pdf_sig_detail_caption_lock_field_list);
        captions.put("caption_md_status",                    R.string.pdf_sig_detail_caption_md_status);
        captions.put("caption_md_detail",                    R.string.pdf_sig_detail_caption_md_detail);

        return captions;
    }

    /**
     * Inner, non-static class, so it can read and clear the outer task field and call getActivity,
     * loadHtml and applyContentAttributes. Most inputs are captured in the constructor; the
     * signature and the finished html are produced in doInBackground and consumed in
     * onRequestFinished.
     */
    final class DetailsLoader extends BackgroundTasks.BackgroundTask
    {
        final BaseSignatureWebViewFragment.DisplayDensityCategory densityCategory;
        final Context     context;
        final PDFDocument document;
        final int         revision;
        final byte[]      dataHash;
        /**
         * Set at the start of doInBackground; fillGeneralInfo and fillCertChain's caller rely on
         * it being non-null by then.
         */
        PDFSignature      signature;
        /**
         * Starts as an empty page and is replaced only when doInBackground reaches its last line.
         * If the document is null, doInBackground returns early and this empty page is what gets
         * loaded.
         */
        String            html = "<html></html>";

        DetailsLoader(Activity context, PDFDocument document, byte[] dataHash, int revision)
        {
            super();
            this.document = document;
            // The copy keeps later changes to the caller's array from affecting the cache lookup
            // and the hex attributes written on certificate links. A null hash would fail here, so
            // callers must pass one.
            this.dataHash = dataHash.clone();
            this.context = context;
            this.revision = revision;
            // Computed once so every icon set during this load uses the same density.
            densityCategory = BaseSignatureWebViewFragment.getDensityCategory(context);
        }

        /**
         * Returns s when it is non-null and non-empty, otherwise the resource string. For example,
         * an empty signer location of "" becomes the pdf_undefined_field text.
         */
        private String stringOrDefault(String s, int defaultResource)
        {
            if (s != null && s.length() > 0)
                return s;
            return context.getResources().getString(defaultResource);
        }

        /**
         * Fills the main_group_general section from the already located signature. PDFError from
         * getters that are not wrapped in try, such as getType or getStatus, propagates out and
         * ends the whole load.
         */
        private void fillGeneralInfo(final Context context, final Document docHtml) throws PDFError
        {
            Element group = docHtml.body().getElementById("main_group_general");

            {
                // Shows the revision given to the loader, not one read from the signature.
                group.getElementById("revision").text(String.valueOf(revision));
            }

            {
                Element iconElement = group.getElementById("gen_type_icon");
                PDFSignatureConstants.SigType type = signature.getType();
                BaseSignatureWebViewFragment.setTypeIcon(context, densityCategory, iconElement, type);
            }

            {
                Element iconElement = group.getElementById("gen_timestamp_icon");
                PDFSignatureConstants.SigType type = signature.getType();
                // The timestamp icon appears only when the signature is not itself a timestamp and
                // it carries a signing timestamp; otherwise the element is removed.
                if (type == PDFSignatureConstants.SigType.TIME_STAMP || signature.getSigningTimeStamp() == null)
                    iconElement.remove();
                else
                    BaseSignatureWebViewFragment.setTimestampIcon(context, densityCategory, iconElement);
            }

            {
                Element iconElement = group.getElementById("gen_status_icon");
                PDFSignatureConstants.SigStatus status = signature.getStatus();
                BaseSignatureWebViewFragment.setStatusIcon(context, densityCategory, iconElement, status);
            }

            {
                // The embedded timestamp's time is preferred over the signature's own signing
                // time. A PDFError while reading the timestamp is logged, and the code falls back
                // to the local time.
                Element signingTimeElement = group.getElementById("signing_time");

                boolean tsAvail = false;
                boolean locAvail = false;
                Date signingTime = null;
                try
                {
                    PDFTimeStamp sigTimeStamp = signature.getSigningTimeStamp();
                    if (sigTimeStamp != null)
                    {
                        signingTime = sigTimeStamp.getSigningTime();
                        tsAvail = signingTime != null;
                    }
                }
                catch (PDFError e)
                {
                    PDFTrace.e("Error obtaining the signature timestamp", e);
                }

                // The local time is consulted only when the timestamp gave no time. At most one of
                // tsAvail and locAvail ends up true. For example, a timestamp with a time keeps
                // the secure marker and removes the local one, and with no time from either source
                // both markers are removed.
                if (signingTime == null)
                {
                    signingTime = signature.getSigningTime();
                    locAvail = signingTime != null;
                }

                // When neither source has a time, null is passed and the text is whatever
                // Utils.formatDate produces for it.
                signingTimeElement.text(Utils.formatDate(context, signingTime, Utils.TimeFormatStyle.LONG));
                if (!tsAvail)
                    group.getElementById("signing_time_type_ts").remove();
                if (!locAvail)
                    group.getElementById("signing_time_type_local").remove();
            }

            group.getElementById("sig_type").text(signature.getType().getDisplayString2(context));

            {
                // The certificate subject name is preferred. The signer name from the signature
                // dictionary is used when there is no certificate, when its subject name is empty,
                // or when reading the certificate fails and is logged.
                Element signerEle = group.getElementById("signer_name");
                String subjectName = "";
                try
                {
                    PDFCertificate cert = signature.getSigningCertificate();
                    if (cert != null)
                        subjectName = cert.getSubjectName();
                }
                catch (PDFError e)
                {
                    PDFTrace.e("Error obtaining the signature certificate", e);
                }
                if (subjectName.length() == 0)
                    subjectName = signature.getSignerName();
                signerEle.text(subjectName);
            }

            {
                // Builds the field description from the field's full name, or the undefined
                // placeholder, plus the 1-based pages of its visible widgets joined by ", ". For
                // example, visible widgets on page indices 0 and 2 give "1, 3". A visible widget
                // with a negative page index contributes the undefined-field text instead of a
                // number.
                Element fieldEle = group.getElementById("sig_field");
                String fieldName = null;
                WidgetAnnotation[] widAnnots = null;
                try
                {
                    PDFSignatureFormField ff = signature.getParentFormField();
                    if (ff != null)
                    {
                        fieldName = ff.getFullName();
                        widAnnots = ff.getAnnotations();
                    }
                }
                catch (PDFError e)
                {
                    PDFTrace.e("Error getting signature field name", e);
                }
                fieldName = stringOrDefault(fieldName, R.string.pdf_undefined_field);

                String pagesDesc = "";
                if (widAnnots != null)
                {
                    for (WidgetAnnotation annot : widAnnots)
                    {
                        if (!annot.isVisible())
                            continue;

                        if (pagesDesc.length() > 0)
                            pagesDesc += ", ";

                        int pageIdx = annot.getPage();
                        if (pageIdx >= 0)
                            pagesDesc += String.valueOf(pageIdx + 1);
                        else
                            pagesDesc += context.getResources().getString(R.string.pdf_undefined_field);
                    }
                }

                // pagesDesc is empty when there is no parent field, no widgets, or only hidden
                // widgets, and in those cases the invisible wording is used.
                if (pagesDesc.length() == 0)
                    fieldEle.text(context.getResources().getString(R.string.pdf_sig_detail_field_desc_invisible, fieldName));
                else
                    fieldEle.text(context.getResources().getString(R.string.pdf_sig_detail_field_desc_visible, fieldName, pagesDesc));
            }
        }

        /**
         * Fills one chain sub-group, either the timestamp chain or the signer chain, starting from
         * the given certificate. certType is written as data-cert-type on every link, beside the
         * hex signature data hash and hex certificate hash. The cert parameter is reassigned while
         * the chain is walked, so it no longer holds the starting certificate after that loop.
         */
        private void fillCertChain(Context context, Element chainListGroup, PDFCertificate cert, String certType) throws PDFError
        {
            Element chainStatusEle = chainListGroup.getElementById("cert_chain_status");
            PDFSignatureConstants.CertStatus chainStatus = cert.getChainStatus();
            chainStatusEle.text(chainStatus.getDisplayString(context));

            Element chainValidTimeEle = chainListGroup.getElementById("cert_chain_validation_time");
            chainValidTimeEle.text(Utils.formatDate(context, cert.getValidationTime(), Utils.TimeFormatStyle.LONG));

            Element chainLTVEnabledEle = chainListGroup.getElementById("cert_chain_ver_info_available");
            Element chainValidTimeStampGroupEle = chainListGroup.getElementById("group_cert_chain_validity_ts");
            Element chainValidTimeStampEle = chainListGroup.getElementById("cert_chain_validity_ts");
            Element chainExpirationTimeGroupEle = chainListGroup.getElementById("group_cert_chain_expiration_time");
            Element chainExpirationTimeEle = chainListGroup.getElementById("cert_chain_expiration_time");

            // For a known chain status, the LTV flag is shown as yes or no and exactly one of two
            // rows is kept: the validation timestamp when LTV is enabled, otherwise the chain
            // expiration time. For an unknown status the flag reads "unknown" and both rows are
            // removed.
            if (chainStatus != PDFSignatureConstants.CertStatus.UNKNOWN)
            {
                chainLTVEnabledEle.text(cert.isLTVEnabled() ? context.getResources().getString(R.string.pdf_yes) : context.getResources().getString(R.string.pdf_no));
                if (cert.isLTVEnabled())
                {
                    chainValidTimeStampEle.text(Utils.formatDate(context, cert.getValidationTimeStamp(), Utils.TimeFormatStyle.LONG));
                    chainExpirationTimeGroupEle.remove();
                }
                else
                {
                    chainExpirationTimeEle.text(Utils.formatDate(context, cert.getChainExpirationTime(), Utils.TimeFormatStyle.LONG));
                    chainValidTimeStampGroupEle.remove();
                }
            }
            else
            {
                chainLTVEnabledEle.text(context.getResources().getString(R.string.pdf_unknown));
                chainValidTimeStampGroupEle.remove();
                chainExpirationTimeGroupEle.remove();
            }

            // Walks issuers upward, inserting each certificate at index 0, so the list ends root
            // first and the starting certificate last. The walk stops when there is no issuer, or
            // when the issuer has the same subject as the current certificate. For example, leaf,
            // then intermediate, then a self-issued root gives [root, intermediate, leaf], with
            // the root added only once.
            ArrayList<PDFCertificate> certs = new ArrayList<PDFCertificate>();
            String currSubj;
            for (; ; )
            {
                certs.add(0, cert);
                currSubj = cert.getSubject();
                cert = cert.getIssuerCert();
                if (cert == null)
                    break;
                if (cert.getSubject().equals(currSubj))
                    break; // handle self-signed
            }

            // Each entry gets class cert_indent_N. N starts at 0 and rises by one per entry up to
            // the cap of 5. For example, seven certificates get 0, 1, 2, 3, 4, 5, 5.
            int indentLevel = 0;
            final int MAX_INDENT_LEVEL = 5;
            // The "cert" element serves as a prototype. Each clone is inserted before it, which
            // keeps list order, and the prototype itself is removed afterwards. The list always
            // has at least the starting certificate.
            Element certItemPrototype = chainListGroup.getElementById("cert");
            for (PDFCertificate certItem : certs)
            {
                Element certItemEle = certItemPrototype.clone();
                certItemEle.addClass(String.format("cert_indent_%d", indentLevel));

                Element iconElement = certItemEle.getElementById("cert_status_icon");
                PDFSignatureConstants.CertStatus status = certItem.getStatus();
                BaseSignatureWebViewFragment.setStatusIcon(context, densityCategory, iconElement, status.toSigStatus());

                Element anchorEle = certItemEle.getElementById("cert_link");
                anchorEle.text(certItem.getSubjectName());
                anchorEle.attr("data-sig-hash", UtilsSE.byteArrayToHexString(dataHash));
                anchorEle.attr("data-cert-hash", UtilsSE.byteArrayToHexString(certItem.getCertificateDataHash()));
                anchorEle.attr("data-cert-type", certType);

                certItemPrototype.before(certItemEle);

                if (indentLevel < MAX_INDENT_LEVEL)
                    ++indentLevel;
            }

            certItemPrototype.remove();
        }

        /**
         * Builds the complete HTML string. Each top-level group is filled or removed in turn, and
         * the html field is assigned only after all of them and applyContentAttributes succeed.
         */
        @Override public final void doInBackground() throws PDFError
        {
            if (document == null)
                return;

            // A new cache is built from the document on every load and searched with the copied
            // hash.
            signature = (new PDFSignatureCache(document)).find(dataHash);
            if (signature == null)
            {
                PDFTrace.e("Could not find signature by its data hash");
                // Raises a PDFError with this code rather than continuing, since every step below
                // dereferences the signature.
                PDFError.throwError(-998);
            }

            Context context = this.context;

            // The template is parsed fresh on each load, so removals made while filling never
            // carry over to a later load.
            Document docHtml = BaseSignatureWebViewFragment.loadDocument(this.context, "pdf/signatures/sig_details.html", buildCaptionMap());
            fillGeneralInfo(context, docHtml);

            // These values come from the signature dictionary, and empty or missing strings are
            // shown as the undefined placeholder.
            Element pdfGroup = docHtml.body().getElementById("main_group_pdf_attr");

            pdfGroup.getElementById("pdf_signer_name").text(stringOrDefault(signature.getSignerName(), R.string.pdf_undefined_field));
            pdfGroup.getElementById("pdf_contact_info").text(stringOrDefault(signature.getSignerContactInfo(), R.string.pdf_undefined_field));

            {
                Element signingTimeElement = pdfGroup.getElementById("pdf_signing_time");
                Date signingTime = signature.getSigningTime();
                signingTimeElement.text(Utils.formatDate(context, signingTime, Utils.TimeFormatStyle.LONG));
                // The time-type marker is dropped when the dictionary has no signing time, leaving
                // only the formatted null value.
                if (signingTime == null)
                    pdfGroup.getElementById("pdf_signing_time_type").remove();
            }
            pdfGroup.getElementById("pdf_location").text(stringOrDefault(signature.getSigningLocation(), R.string.pdf_undefined_field));
            pdfGroup.getElementById("pdf_reason").text(stringOrDefault(signature.getSigningReason(), R.string.pdf_undefined_field));

            {
                Element signGroup = docHtml.body().getElementById("main_group_sigining");
                // Timestamp-type signatures have no signing section. Other types show the signing
                // status with its icon, the content digest algorithm, and a combined digest and
                // encryption algorithm string.
                if (signature.getType() == PDFSignatureConstants.SigType.TIME_STAMP)
                {
                    signGroup.remove();
                }
                else
                {

                    Element iconElement = signGroup.getElementById("sign_status_icon");
                    PDFSignatureConstants.SigSignStatus status = signature.getSigningStatus();
                    BaseSignatureWebViewFragment.setStatusIcon(context, densityCategory, iconElement, status.toSigStatus());

                    signGroup.getElementById("sign_status").text(status.getDisplayString(context));
                    signGroup.getElementById("content_algorithm").text(signature.getContentDigestAlgorithm().getDisplayString(context));
                    signGroup.getElementById("sign_algorithm").text(context.getResources().getString(R.string.pdf_sig_detail_combined_algorithm, signature.getSigningDigestAlgorithm().getDisplayString(context), signature.getSigningEncryptAlgorithm().getDisplayString(context)));
                }
            }

            {
                Element timeStampGroup = docHtml.body().getElementById("main_group_timestamp");
                // Unlike in fillGeneralInfo, this call is not wrapped in try, so a PDFError from
                // it ends the load. The group exists only when the signature carries a signing
                // timestamp.
                PDFTimeStamp timeStamp = signature.getSigningTimeStamp();
                if (timeStamp == null)
                {
                    timeStampGroup.remove();
                }
                else
                {
                    {
                        Element iconElement = timeStampGroup.getElementById("timestamp_status_icon");
                        PDFSignatureConstants.TimeStampStatus status = timeStamp.getStatus();
                        BaseSignatureWebViewFragment.setStatusIcon(context, densityCategory, iconElement, status.toSigStatus());

                        timeStampGroup.getElementById("timestamp_status").text(status.getDisplayString(context));
                    }

                    timeStampGroup.getElementById("timestamp_time").text(Utils.formatDate(context, timeStamp.getSigningTime(), Utils.TimeFormatStyle.LONG));

                    {
                        Element ele = timeStampGroup.getElementById("timestamp_accuracy");
                        // Accuracy is given in microseconds and shown as seconds with six
                        // decimals; for example, 1500 becomes "0.001500".
                        long accMicrosecods = timeStamp.getSigningTimeAccuracy();
                        ele.text(context.getResources().getString(R.string.pdf_sig_detail_time_accuracy, String.format("%.6f", (double)accMicrosecods / 1e6)));
                    }

                    timeStampGroup.getElementById("timestamp_message_algorithm").text(timeStamp.getMessageImprintAlgorithm().getDisplayString(context));
                    timeStampGroup.getElementById("timestamp_algorithm").text(context.getResources().getString(R.string.pdf_sig_detail_combined_algorithm, timeStamp.getSigningDigestAlgorithm().getDisplayString(context), timeStamp.getSigningEncryptAlgorithm().getDisplayString(context)));

                    timeStampGroup.getElementById("tsa_name").text(timeStamp.getSignerName());

                    Element tsCertChainGroup = timeStampGroup.getElementById("sub_group_cert_chain");
                    PDFCertificate cert = timeStamp.getTimeStampCertificate();
                    // The timestamp certificate is passed straight to fillCertChain, which reads
                    // its chain status at once.
                    fillCertChain(context, tsCertChainGroup, cert, "ts");
                }
            }

            {
                Element signCertChainGroup = docHtml.body().getElementById("main_group_cert_chain");
                // The signer chain is removed for timestamp-type signatures and when there is no
                // signing certificate. Otherwise its icon reflects the chain status, not the leaf
                // certificate's own status.
                if (signature.getType() == PDFSignatureConstants.SigType.TIME_STAMP)
                {
                    signCertChainGroup.remove();
                }
                else
                {
                    PDFCertificate cert = signature.getSigningCertificate();
                    if (cert != null)
                    {
                        PDFSignatureConstants.CertStatus chainStatus = cert.getChainStatus();
                        Element iconElement = signCertChainGroup.getElementById("cert_chain_status_icon");
                        BaseSignatureWebViewFragment.setStatusIcon(context, densityCategory, iconElement, chainStatus.toSigStatus());
                        Element chainElement = signCertChainGroup.getElementById("sub_group_cert_chain");
                        fillCertChain(context, chainElement, cert, "sig");
                    }
                    else
                    {
                        signCertChainGroup.remove();
                    }
                }
            }

            {
                // The modifications group shows the overall modification status, merged MDP
                // permissions with one block per DocMDP or FieldMDP reference, and the per-item
                // modification detection results.
                Element modificationGroup = docHtml.body().getElementById("main_group_modifications");

                {
                    Element iconElement = modificationGroup.getElementById("mod_status_icon");
                    PDFSignatureConstants.SigModStatus status = signature.getModStatus();
                    BaseSignatureWebViewFragment.setStatusIcon(context, densityCategory, iconElement, status.toSigStatus());

                    modificationGroup.getElementById("mod_status").text(status.getDisplayString(context));
                }

                {// MDP configuration
                    // Starts at UNKNOWN and is merged with the permissions of each DocMDP and
                    // FieldMDP reference. If it is still UNKNOWN at the end, the permissions row
                    // is removed.
                    PDFSignatureConstants.MDPPermissions mdpPermissions = PDFSignatureConstants.MDPPermissions.UNKNOWN;
                    {
                        // The sub_group_sig_ref element is cloned once per DocMDP or FieldMDP
                        // reference, and other reference types add nothing. The template is
                        // removed after the loop, so a signature without such references shows no
                        // reference blocks.
                        Element endTemplate = modificationGroup.getElementById("sub_group_sig_ref");
                        int numSigRef = signature.getNumSigRefs();
                        for (int sigRefIdx = 0; sigRefIdx < numSigRef; ++sigRefIdx)
                        {
                            PDFSignatureReference sigRef = signature.getSigRef(sigRefIdx);
                            boolean isDocMDP = sigRef instanceof PDFDocMDPSignatureReference;
                            if (isDocMDP || sigRef instanceof PDFFieldMDPSignatureReference)
                            {
                                Element currEle = endTemplate.clone();

                                if (isDocMDP)
                                    mdpPermissions = mdpPermissions.merge(((PDFDocMDPSignatureReference)sigRef).getMDPPermissions());

                                if (sigRef instanceof PDFFieldMDPSignatureReference)
                                {
                                    PDFFieldMDPSignatureReference ffSigRef = (PDFFieldMDPSignatureReference)sigRef;
                                    mdpPermissions = mdpPermissions.merge(ffSigRef.getMDPPermissions());

                                    PDFSignatureConstants.FieldLockAction lockAction = ffSigRef.getFieldLockAction();
                                    currEle.getElementById("field_lock_action").text(lockAction.getDisplayString(context));

                                    // The locked field list is shown only for INCLUDE and EXCLUDE.
                                    // Each name is a clone of the lock_field template inserted
                                    // before it. An empty name array leaves the group with no
                                    // entries.
                                    if (lockAction == PDFSignatureConstants.FieldLockAction.INCLUDE || lockAction == PDFSignatureConstants.FieldLockAction.EXCLUDE)
                                    {
                                        Element lockFieldTemplate = currEle.getElementById("lock_field");

                                        String[] fields = ffSigRef.getLockFields();
                                        for (String field : fields)
                                        {
                                            Element lockFieldEle = lockFieldTemplate.clone();
                                            lockFieldEle.text(field);
                                            lockFieldTemplate.before(lockFieldEle);
                                        }
                                        lockFieldTemplate.remove();
                                    }
                                    else
                                    {
                                        currEle.getElementById("group_lock_field").remove();
                                    }
                                }
                                else
                                {
                                    // DocMDP references have neither a lock action nor locked
                                    // fields, so both rows are removed from their block.
                                    currEle.getElementById("group_field_lock_action").remove();
                                    currEle.getElementById("group_lock_field").remove();
                                }

                                endTemplate.before(currEle);
                            }
                        }
                        endTemplate.remove();
                    }

                    if (mdpPermissions != PDFSignatureConstants.MDPPermissions.UNKNOWN)
                    {
                        modificationGroup.getElementById("mdp_permissions").text(mdpPermissions.getDisplayString(context));
                    }
                    else
                    {
                        modificationGroup.getElementById("group_mdp_permissions").remove();
                    }

                }

                {//MD detail
                    // Each modification detection result is rendered with one of four strings,
                    // chosen by whether its page index is at least 0 (shown 1-based) and whether
                    // its field name is non-empty. For example, page index 3 with field "Sig1"
                    // uses the visible-with-field text with page 4. A negative index with an empty
                    // name uses the plain invisible text.
                    modificationGroup.getElementById("md_status").text(signature.getMDStatus().getDisplayString(context));
                    Element mdDetailGroup = modificationGroup.getElementById("group_md_detail");
                    int numMDResults = signature.getNumMDResults();
                    if (numMDResults > 0)
                    {
                        Element mdResultUnit = mdDetailGroup.getElementById("md_detail");
                        for (int resultIdx = 0; resultIdx < numMDResults; ++resultIdx)
                        {
                            PDFMDResult details = signature.getMDResult(resultIdx);
                            Element detailElement = mdResultUnit.clone();
                            String detailTxt;
                            String fieldName = details.getFieldName();
                            if (details.getPageIdx() >= 0)
                            {
                                if (fieldName.length() > 0)
                                    detailTxt = context.getResources().getString(R.string.pdf_sig_detail_md_detail_visible_with_field, details.getStatus().getDisplayString(context), details.getReason().getDisplayString(context), details.getPageIdx() + 1, fieldName);
                                else
                                    detailTxt = context.getResources().getString(R.string.pdf_sig_detail_md_detail_visible, details.getStatus().getDisplayString(context), details.getReason().getDisplayString(context), details.getPageIdx() + 1);
                            }
                            else
                            {
                                if (fieldName.length() > 0)
                                    detailTxt = context.getResources().getString(R.string.pdf_sig_detail_md_detail_invisible_with_field, details.getStatus().getDisplayString(context), details.getReason().getDisplayString(context), fieldName);
                                else
                                    detailTxt = context.getResources().getString(R.string.pdf_sig_detail_md_detail_invisible, details.getStatus().getDisplayString(context), details.getReason().getDisplayString(context));
                            }

                            detailElement.text(detailTxt);
                            mdResultUnit.before(detailElement);
                        }
                        mdResultUnit.remove();
                    }
                    else
                    {
                        // With zero results the whole detail group is removed rather than left
                        // empty.
                        mdDetailGroup.remove();
                    }
                }

            }

            applyContentAttributes(docHtml);

            // Assigned last, so if any step above throws, html keeps the empty page and no partly
            // filled document is published.
            html = docHtml.outerHtml();
        }

        /**
         * Results from a loader that is no longer current, because it was replaced by a newer load
         * or cleared in onDestroy, are dropped. task is cleared before the activity check, so a
         * finished loader never stays current. Nothing is shown when the activity is gone or
         * finishing; otherwise either the error is shown or the html is loaded.
         */
        @Override public final void onRequestFinished(Throwable error)
        {
            if (task != this)
                return;
            task = null;

            Activity context = getActivity();
            if (context == null || context.isFinishing())
                return;

            if (error != null)
                Utils.showError(context, error);
            else
                loadHtml(html);
        }
    }

    /**
     * Requires the arguments bundle written by putSignatureArgs. The revision defaults to 1 when
     * its key is missing. The document comes from the hosting document activity, the listener
     * registration here is undone in onDestroy, and the first load starts at once.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        revisionNum = args.getInt("SIG_REV_NUM", 1);
        dataHash = args.getByteArray("SIG_DATA_HASH");

        document = Utils.getDocumentActivity(getActivity()).getDocument();
        Utils.getDocumentActivity(getActivity()).addDocumentListener(this);
        loadDetails();
    }

    /**
     * Unregisters the listener and clears task, so a load still running when the fragment is
     * destroyed never reaches loadHtml or showError.
     */
    @Override public void onDestroy()
    {
        Utils.getDocumentActivity(getActivity()).removeDocumentListener(this);
        task = null;
        document = null;
        super.onDestroy();
    }

    /**
     * Does nothing when there is no activity or it is finishing. Otherwise the new loader takes
     * the current document, hash and revision and becomes the current task, which makes any
     * earlier loader's result be ignored.
     */
    private void loadDetails()
    {
        Activity context = getActivity();
        if (context == null || context.isFinishing())
            return;
        task = new DetailsLoader(getActivity(), document, dataHash, revisionNum);
        BackgroundTasks.execute(task);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.pdf_title_signature_details);
        return dialog;
    }

    /**
     * The content mode, content and page callbacks are no-ops; details are rebuilt only from
     * onDocumentChanged.
     */
    @Override public final void onContentModeChanged(DocumentActivity.ContentMode contentMode, boolean nightMode)
    {
    }

    @Override public final void onContentChanged()
    {
    }

    @Override public final void onPageChanged(int pageIndex)
    {
    }

    /**
     * Ignores the passed document and reads the activity's current one instead, reloading only
     * when that reference differs from the stored one. For example, a repeated notification for
     * the same document does not restart the load.
     */
    @Override public final void onDocumentChanged(PDFDocument pdfDocument)
    {
        DocumentActivity docActivity = Utils.getDocumentActivity(getActivity());
        PDFDocument currDoc = docActivity.getDocument();
        if (document == currDoc)
            return;
        document = currDoc;
        loadDetails();
    }
}

package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed signature fields of a document, in the order they were signed.
 */
public class PDFSignatureCache {

    private final List<PDFSignature> signatures = new ArrayList<PDFSignature>();

    public PDFSignatureCache(PDFDocument doc) throws PDFError {
        if (doc.getPDDocument() == null)
            return;
        for (PDSignatureField field : doc.getPDDocument().getSignatureFields()) {
            PDSignature sig = field.getSignature();
            if (sig != null && sig.getContents() != null && sig.getContents().length > 0)
                signatures.add(new PDFSignature(PDFHandles.handleOf(doc, new PDFSignature.Ref(doc, field, sig))));
        }
        java.util.Collections.sort(signatures, new java.util.Comparator<PDFSignature>() {
            @Override
            public int compare(PDFSignature a, PDFSignature b) {
                return Long.compare(a.getSignedContentSize(), b.getSignedContentSize());
            }
        });
    }

    /**
     * The signature after prev (compared as the same signature dictionary), the first for null.
     */
    public final PDFSignature findNext(PDFSignature prev) {
        int i = 0;
        if (prev != null) {
            while (i < signatures.size() && !signatures.get(i).isSame(prev))
                i++;
            i++;
        }
        return i < signatures.size() ? signatures.get(i) : null;
    }

    /**
     * The signature whose data hash (getSignatureDataHash) is the one given; null if none.
     */
    public final PDFSignature find(byte[] dataHash) throws PDFError {
        for (PDFSignature signature : signatures)
            if (java.util.Arrays.equals(signature.getSignatureDataHash(), dataHash))
                return signature;
        return null;
    }
}

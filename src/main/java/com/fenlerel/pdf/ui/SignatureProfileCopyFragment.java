package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.SignatureProfile;

/**
 * Asks for the name of a copy of a signature profile and adds the copy.
 */
public class SignatureProfileCopyFragment extends SignatureProfileRenameFragment
{
    public static SignatureProfileCopyFragment newInstance(long profileId)
    {
        return withProfile(new SignatureProfileCopyFragment(), profileId);
    }

    @Override
    void store(PDFPersistenceMgr mgr, long profileId, SignatureProfile profile) throws Exception
    {
        mgr.addSignatureProfile(profile);
    }
}

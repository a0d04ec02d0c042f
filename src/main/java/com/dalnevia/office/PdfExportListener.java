package com.dalnevia.office;

/**
 * Holder of the name {@code PdfExportListener.EulaSettings}, under which EulaActivity, EulaDialog,
 * DownloadActivity and GoPremium reach the EULA state of {@link com.dalnevia.office.eula.EulaSettings}.
 */
public final class PdfExportListener
{
    private PdfExportListener()
    {
    }

    /** The same state as com.dalnevia.office.eula.EulaSettings: all its members are inherited. */
    public static final class EulaSettings extends com.dalnevia.office.eula.EulaSettings
    {
        private EulaSettings()
        {
        }
    }
}

/*
 * Lets the user pick a stored signature profile from a popup list, or draw a new one in a
 * fullscreen editor, and places it on the current PDF page as a stamp annotation.
 * showQuickSignPopup builds a QuickSignPopup whose adapter lists signature profiles; a row click
 * either opens NewSignatureEditorDialog or passes the chosen profile to a
 * ProfileSelectionListener, which by default runs StampInsertTask through the viewer.
 * StampInsertTask creates the stamp, then fills it either from an XML content stream through the
 * stamp editor or from a PNGB64 bitmap split into colour data and an alpha mask. AnnotationCache
 * separately keeps per-page object identifiers in an append-only file in the document cache folder
 * and later embeds them into their pages.
 */
package com.dalnevia.office.pdf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.content.ContentImage;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.content.ContentTypeProperties;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.ContentProfilesListFragment;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.content.AutoSizeContentView;
import com.fenlerel.pdf.ui.content.ContentView;
import com.dalnevia.office.ui.ListPopup;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.util.DialogUtils;
import com.officeviewer.web.BackKeyInterceptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class QuickSign {
    /**
     * The popup is shown before its profile list is loaded; rows appear once ItemsContainer
     * reports ready and the cursor is queried again. A null selectionListener keeps the popup
     * itself as listener, so a picked profile goes straight to StampInsertTask.
     */
    public static QuickSignPopup showQuickSignPopup(PdfDocumentController activity, View anchor, ProfileSelectionListener selectionListener, PopupWindow.OnDismissListener dismissListener) {
        final QuickSignPopup result = new QuickSignPopup(activity);
        if (selectionListener != null) {
            result.listener = selectionListener;
        }
        result.popup = new ListPopup(anchor, activity.activity.getWindow().getDecorView(),
                result.adapter, result);
        result.popup.show(Gravity.TOP | Gravity.LEFT, 0, 0);
        result.popup.setOnDismissListener(dismissListener);
        // The re-query is posted onto AppContext.HANDLER instead of running inside onReady, and it
        // is skipped if the adapter is null at the time onReady runs.
        ItemsContainer.getInstance().load(null, new ItemsContainer.Callback() {
            @Override
            public void onReady() {
                if (result.adapter != null) {
                    com.fenlerel.android.AppContext.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            // runQueryOnBackgroundThread(null) builds a fresh cursor with no
                            // filter text and changeCursor swaps it in, so the list reflects
                            // whatever is stored at that moment.
                            result.adapter.state.changeCursor(result.adapter.state.runQueryOnBackgroundThread(null));
                        }
                    });
                }
            }
        });
        return result;
    }

    /**
     * Remembers which annotation objects belong to which page, in memory and in a cache file, so
     * they can be embedded later with embedAnnotations(). The file is one int header followed by
     * one (page, object, generation) int triple per added annotation; for example a single
     * addAnnotation(3, 17, 0) on a new file writes 1, 3, 17, 0, which is 16 bytes.
     */
    public static final class AnnotationCache {
        File cacheFile;
        PDFDocument document;
        /**
         * Keyed by page number; each list holds object and generation pairs without duplicates, in
         * insertion order.
         */
        Map<Integer, List<PDFObjectIdentifier>> annotationsByPage = new HashMap<Integer,
                List<PDFObjectIdentifier>>();

        public AnnotationCache(PDFDocument document) {
            this.document = document;
            cacheFile = new File(document.getCacheDir(), ".QuickSignAnnotations");
            // A missing file is not an error: FileNotFoundException leaves the map empty, and any
            // other IOException prints its trace and keeps the entries read so far.
            try {
                DataInputStream input = new DataInputStream(new FileInputStream(cacheFile));
                try {
                    // The header value is read but not checked.
                    input.readInt();
                    for (;;) {
                        // Each iteration reads one triple, and the loop only ends by exception,
                        // normally EOFException at the end of the file, which also drops a triple
                        // cut short. Replayed entries use append false so they are not written to
                        // the file a second time.
                        storeAnnotation(input.readInt(), input.readInt(), input.readInt(), false);
                    }
                } finally {
                    input.close();
                }
            } catch (EOFException e) {
                // ignore
            } catch (FileNotFoundException e) {
                // ignore
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Records the identifier and appends it to the cache file; it is synchronized on the same
         * instance as embedAnnotations, so the map is not changed while that method iterates it.
         */
        public synchronized void addAnnotation(int page, int obj, int gen) {
            storeAnnotation(page, obj, gen, true);
        }

        private synchronized void storeAnnotation(int pageNum, int obj, int gen, boolean append) {
            List<PDFObjectIdentifier> pageAnnots = annotationsByPage.get(pageNum);
            if (pageAnnots == null) {
                pageAnnots = new LinkedList<PDFObjectIdentifier>();
                annotationsByPage.put(pageNum, pageAnnots);
            }
            // Duplicates are dropped before anything is written, so adding the same object and
            // generation twice for one page leaves one entry in memory and one triple in the file.
            // The same pair on a different page is kept, since only that page's list is searched.
            if (findIdentifier(pageAnnots, obj, gen) != null) {
                return;
            }
            pageAnnots.add(new PDFObjectIdentifier(obj, gen));
            if (append) {
                // The header is written only when the file does not yet exist, so it sits only at
                // the start; the stream is opened in append mode.
                boolean writeHeader = !cacheFile.exists();
                try {
                    DataOutputStream output = new DataOutputStream(new FileOutputStream(cacheFile, true));
                    try {
                        if (writeHeader) {
                            output.writeInt(1);
                        }
                        output.writeInt(pageNum);
                        output.writeInt(obj);
                        output.writeInt(gen);
                    } finally {
                        output.close();
                    }
                } catch (IOException e) {
                    // A failed write deletes the whole file; the in-memory entry stays, and the
                    // next successful append starts a new file with a fresh header, so entries
                    // written earlier are no longer in it.
                    cacheFile.delete();
                    e.printStackTrace();
                }
            }
        }

        /**
         * Linear search by object and generation number; returns the matching element, or null
         * when none matches.
         */
        static PDFObjectIdentifier findIdentifier(List<PDFObjectIdentifier> annots, int obj, int gen) {
            for (PDFObjectIdentifier check : annots) {
                if (check.getObject() == obj && check.getGeneration() == gen) {
                    return check;
                }
            }
            return null;
        }

        /**
         * Opens each page that has recorded identifiers, hands its list to
         * PDFPage.embedAnnotations and serializes the page, reusing one PDFPage that is closed in
         * finally after each page. The result is true when any page's annotation count changed;
         * for example counts going from 2 to 3 on one page and staying 5 on another give true. A
         * PDFError from any page stops the loop and propagates, and neither the map nor the file
         * is cleared here.
         */
        public synchronized boolean embedAnnotations() throws PDFError {
            boolean modified = false;
            PDFPage page = new PDFPage(document);
            for (Integer pageNum : annotationsByPage.keySet()) {
                List<PDFObjectIdentifier> pageAnnots =
                        annotationsByPage.get(pageNum);
                try {
                    page.open(pageNum);
                    int prevCount = page.getAnnotationsCount();
                    page.embedAnnotations(pageAnnots);
                    modified |= prevCount != page.getAnnotationsCount();
                    // serialize runs even when the annotation count did not change.
                    page.serialize();
                } finally {
                    page.close();
                }
            }
            return modified;
        }
    }

    /**
     * Backs the quick-sign popup: owns the profile adapter and the ListPopup, and acts both as the
     * item-click handler and as the default ProfileSelectionListener.
     */
    static final class QuickSignPopup implements AdapterView.OnItemClickListener,
            ProfileSelectionListener {
        PdfDocumentController activity;
        com.fenlerel.pdf.ui.BaseProfileAdapter adapter;
        ListPopup popup;
        ProfileSelectionListener listener;

        protected QuickSignPopup(PdfDocumentController activity) {
            this.activity = activity;
            // The list state is restricted to SIGNATURE profiles.
            com.fenlerel.pdf.persistence.ProfileListState state = new com.fenlerel.pdf.persistence.ProfileListState();
            state.type = ContentConstants.ContentProfileType.SIGNATURE;
            // Defaulting listener to this means a selected profile is inserted as a stamp unless
            // showQuickSignPopup replaces it.
            listener = this;
            adapter = new com.fenlerel.pdf.ui.BaseProfileAdapter(activity, state, R.layout.pdf_content_profiles_list_item) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // The delete click listener is set again on every getView call, so it always
                    // captures the position the row is currently bound to.
                    View result = super.getView(position, convertView, parent);
                    View deleteView = result.findViewById(R.id.delete);
                    if (deleteView != null) {
                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The id is taken from the adapter for the clicked position, and
                                // the popup is dismissed before the confirmation dialog appears.
                                final long profileId = getItemId(position);
                                popup.dismiss();
                                ContentConstants.ContentProfileType type = ContentConstants.ContentProfileType.SIGNATURE;
                                final AlertDialog.Builder builder = new AlertDialog.Builder(QuickSignPopup.this.activity);
                                builder.setTitle(type.getProfileDeleteTitleResId());
                                builder.setMessage(type.getProfileDeleteMsgResId());
                                // The preview reuses the profile already drawn in the row: the
                                // ContentView is found through the delete button's parent and its
                                // profile is shown in an AutoSizeContentView whose height is 0.3
                                // of its width. A failed preview only prints the error and the
                                // dialog is still shown.
                                ContentView content = (ContentView) ((View) v.getParent()).findViewById(R.id.content_view);
                                LinearLayout preview = (LinearLayout) QuickSignPopup.this.activity.activity.getLayoutInflater().inflate(R.layout.pdf_quicksign_preview, null);
                                AutoSizeContentView autoView = (AutoSizeContentView) preview.findViewById(R.id.quicksign_preview);
                                try {
                                    autoView.setHeightToWidthRatio(0.3f);
                                    autoView.setContent(content.getUpdatedProfile());
                                } catch (PDFError e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                builder.setView(preview);
                                builder.setPositiveButton(R.string.pdf_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface
                                                                        dialog, int
                                                                        which) {
                                                // Confirming runs a ProfileLoader for the captured
                                                // id as a background task, with ItemsContainer as
                                                // the listener that receives the result; Cancel does
                                                // nothing.
                                                ProfileLoader loader =
                                                        new ProfileLoader(QuickSignPopup.this.activity, profileId);
                                                loader.listener = ItemsContainer.getInstance();
                                                BackgroundTasks.execute(loader);
                                            }
                                        });
                                builder.setNegativeButton(R.string.pdf_btn_cancel, null);
                                builder.show();
                            }
                        });
                    }
                    ContentView content = (ContentView) result.findViewById(R.id.content_view);
                    if (content != null) {
                        content.setContentBackground(null);
                    }
                    return result;
                }
            };
            // Filtering with null text triggers the first query for the list.
            adapter.state.getFilter().filter(null);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            // View type 1 is the row that opens the new-signature editor; every other row is
            // backed by a cursor row holding a stored profile.
            int type = ((com.fenlerel.pdf.ui.BaseProfileAdapter) parent.getAdapter()).getItemViewType(position);
            if (type == 1) {
                Configuration configuration = activity.getResources().getConfiguration();
                // On a narrow configuration the host activity is locked to sensor landscape for
                // the editor; NewSignatureEditorDialog.onDestroy restores
                // SCREEN_ORIENTATION_SENSOR when the dialog is removed.
                if (((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        && FullscreenDialog.isNarrow(configuration)) ||
                        (configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                                && FullscreenDialog.isNarrow(configuration)))
                        && activity.getViewer() != null) {
                    DialogUtils.setOrientation(activity.getViewer().hostActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                // The dialog takes this popup's selection listener, so a newly saved signature is
                // handled the same way as a picked one, and ItemsContainer receives the save
                // notification. The id passed is -1, the same value StampInsertTask treats as
                // having no id.
                NewSignatureEditorDialog dialog = new NewSignatureEditorDialog();
                if (listener != null) {
                    dialog.selectionListener = listener;
                }
                dialog.listener = ItemsContainer.getInstance();
                dialog.setProfileArguments(ContentConstants.ContentProfileType.SIGNATURE, -1L, activity.contentProperties);
                dialog.show(activity.activity.getSupportFragmentManager(), null);
                return;
            }
            // For ordinary rows the adapter item is the Cursor positioned on that row, from which
            // the ContentProfile is built before being handed on.
            ContentProfile profile = new ContentProfile((Cursor) parent.getAdapter().getItem
                    (position));
            listener.onProfileSelected(profile);
        }

        @Override
        public void onProfileSelected(ContentProfile profile) {
            // Runs the insertion as an annotation action on the viewer, so it requires getViewer()
            // to return a viewer.
            activity.getViewer().runAnnotationAction(new StampInsertTask(activity, profile), true);
        }

        /**
         * Adds a ProfileListener hook to the library's profile load task.
         */
        public static final class ProfileLoader extends ContentProfilesListFragment.LoadProfileTask {
            ProfileListener listener;

            public ProfileLoader(Context context, long id) {
                super(context, id);
            }

            @Override
            public final void onRequestFinished(Throwable throwable) {
                // The listener is called after the base handling whether or not throwable is null,
                // with whatever profile the task holds at that point.
                super.onRequestFinished(throwable);
                if (listener != null) {
                    listener.onProfileLoaded(profile);
                }
            }
        }

        /**
         * Inserts a profile as a stamp annotation near the visible centre, then fills it from the
         * profile's content; the base action is constructed with StampAnnotation.class as its
         * annotation type.
         */
        static final class StampInsertTask extends PdfViewer.AnnotationAction {
            ContentProfile profile;
            PdfDocumentController activity;

            StampInsertTask(PdfDocumentController activity, ContentProfile profile) {
                super(StampAnnotation.class);
                this.profile = profile;
                this.activity = activity;
            }

            @Override
            public void run() {

                Class<StampAnnotation> clazz = StampAnnotation.class;

                // The value from AccountInfo.getUserName("") is passed as the name argument of
                // each createAnnotation call.
                String stampName = com.dalnevia.office.account.AccountInfo.getUserName("");

                PDFView view = activity.getPDFView();


                // The first attempt places the stamp at the view centre, and a second position
                // computed from curr is tried if that fails. The task stops when there is no curr
                // or the second attempt also fails.
                if (!view.createAnnotation(clazz, view.getWidth() / 2, view.getHeight() / 2, stampName)) {
                    VisiblePage curr = view.getVisiblePage(view.getCurrentPage());

                    if (curr != null) {
                        if (!view.createAnnotation(clazz, curr.getOffsetX() + curr.getWidthPx() / 2,
                                curr.getOffsetY() + curr.getHeightPx() / 2, stampName)) {
                            return;
                        }
                    } else {
                        return;
                    }

                }

                // After a successful createAnnotation the annotation editor holds the new stamp,
                // which is read back here as a MarkupAnnotation.
                MarkupAnnotation result = (MarkupAnnotation) view.getAnnotationEditor().getAnnotation();

                // init result params
                try {

                    // XML profiles are drawn by the stamp editor from the profile itself; the
                    // custom fields only fill gaps, so values already present on the annotation
                    // are never overwritten.
                    if (profile.contentStreamType == ContentConstants.ContentProfileStreamType.XML) {
                        // No id field is written for a profile whose id is -1; isStampWithId tests
                        // for this field.
                        if (!result.findCustomField("id") && profile.id != -1) {
                            result.setCustomField("id", String.valueOf(profile.id));
                        }

                        // Colour, opacity and thickness defaults come from the controller's
                        // "content-path" properties, and fillColor is given the stroke colour as
                        // well.
                        ContentTypeProperties contentTypeProperties = activity.contentProperties.getTypeProperties("content-path");

                        if (!result.findCustomField("color")) {
                            result.setCustomField("color", String.valueOf(contentTypeProperties.getStrokeColor()));
                        }
                        if (!result.findCustomField("opacity")) {
                            result.setCustomField("opacity", String.valueOf(contentTypeProperties.getOpacity()));
                        }
                        if (!result.findCustomField("thickness")) {
                            result.setCustomField("thickness", String.valueOf(contentTypeProperties.getLineWidth()));
                        }
                        if (!result.findCustomField("fillColor")) {
                            result.setCustomField("fillColor", String.valueOf(contentTypeProperties.getStrokeColor()));
                        }

                        com.fenlerel.pdf.ui.annotation.editor.StampEditor ed = (com.fenlerel.pdf.ui.annotation.editor.StampEditor) view.getAnnotationEditor();
                        ed.setStamp(profile);
                    } else if (profile.contentStreamType == ContentConstants.ContentProfileStreamType.PNGB64) {

                        // PNGB64 profiles are decoded into a ContentPage whose content is cast to
                        // ContentImage; a null bitmap closes the editor with false and shows the
                        // unsupported-format message.
                        ContentPage page = ContentPage.createPage(profile);

                        Bitmap bmp = ((ContentImage) page.getContent()).bitmap;

                        if (bmp == null) {
                            view.closeAnnotationEditor(false);
                            Utils.showMessage(activity, activity.getResources().getString(R.string.unsupported_file_format));
                            return;
                        }

                        PDFRect bbox = page.getContent().getBounds();
                        VisiblePage vPage = view.getAnnotationEditor().getPage();


                        // The stamp is fitted inside a box of 209.736 by 147.384 divided by the
                        // page zoom, keeping its aspect ratio: width is fitted first and height
                        // wins if it would overflow. At zoom 1 a 400 by 100 image gets scaleW
                        // 209.736/400 = 0.52434 and a height of 52.434, which fits; a 100 by 400
                        // image would reach 838.9 high, so it gets 147.384/400 = 0.36846, about
                        // 36.8 by 147.4.
                        double maxW = 209.736 / vPage.getZoom();
                        double maxH = 147.38400000000001 / vPage.getZoom();

                        double scaleW = maxW / bbox.width();
                        if (bbox.height() * scaleW > maxH) {
                            scaleW = maxH / bbox.height();
                        }

                        {
                            // The placed box's left and bottom give the anchor corner, and the far
                            // corner is that point plus the scaled width in x and the scaled
                            // height in y.
                            PDFRect bboxPlaced = result.getBoundingBox(0);
                            PDFPoint lt = new PDFPoint(bboxPlaced.left(), bboxPlaced.bottom());
                            PDFPoint rb = new PDFPoint(lt);
                            rb.x += bbox.width() * scaleW;
                            rb.y += bbox.height() * scaleW;
                            result.setBoundingBox(0, lt, rb);
                        }


                        // Other configs are copied to ARGB_8888 so each pixel takes four bytes;
                        // copy may return null, which the next check handles the same way as an
                        // undecodable image.
                        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                            bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
                        }
                        if (bmp == null) {
                            view.closeAnnotationEditor(false);
                            Utils.showMessage(activity, activity.getResources().getString(R.string.unsupported_file_format));
                            return;
                        }

                        // The raw bytes are taken after the conversion above, in ARGB_8888 layout.
                        ByteBuffer pixels = ByteBuffer.allocate(bmp.getByteCount());
                        bmp.copyPixelsToBuffer(pixels);
                        byte[] bmpData = pixels.array();

                        if (bmp.getConfig() == Bitmap.Config.ARGB_8888) {
                            // split RGBA pixels into RGB data and an alpha mask
                            byte[] dataMask = new byte[bmpData.length / 4];
                            byte[] data = new byte[bmpData.length / 4 * 3];


                            // Bytes 0 to 2 of each 4-byte pixel go to data and byte 3 to the mask,
                            // so n pixels give 3n data bytes and n mask bytes; a 2 by 1 bitmap's 8
                            // bytes become 6 data bytes and 2 mask bytes. The bound length - 3
                            // still admits the last pixel, which starts at length - 4.
                            for (int i = 0, j = 0; i < bmpData.length - 3; i += 4, ++j) {
                                data[j * 3] = bmpData[i];
                                data[j * 3 + 1] = bmpData[i + 1];
                                data[j * 3 + 2] = bmpData[i + 2];

                                dataMask[j] = bmpData[i + 3];
                            }
                            // The colour data and mask go to the stamp with the bitmap's own pixel
                            // width and height, not the scaled box size; a PDFError from setImage
                            // is only printed, and both streams are closed either way.
                            ByteArrayInputStream imgData = new ByteArrayInputStream(data);
                            ByteArrayInputStream maskData = new ByteArrayInputStream(dataMask);
                            try {
                                ((StampAnnotation) result).setImage(imgData, bmp.getWidth(), bmp.getHeight(), maskData);
                            } catch (PDFError e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    imgData.close();
                                    maskData.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The refresh runs even if setImage failed, after the new box size has
                        // been set.
                        view.getAnnotationEditor().refresh();
                    }
                } catch (PDFError e) {
                    // A PDFError from the field, stamp or box calls ends the task through the
                    // controller's error display; the editor is not closed on this path.
                    activity.showError(e);
                }

            }
        }

        /**
         * Fullscreen editor for drawing a new signature. When a profile is stored it reports it to
         * selectionListener, which is itself by default and inserts the stamp, and to listener;
         * dismissCount decides whether the back key asks to discard.
         */
        public static class NewSignatureEditorDialog extends ContentProfilesListFragment.SignatureEditorDialog
                implements ProfileSelectionListener {
            int dismissCount = 0;
            ProfileListener listener;

            ProfileSelectionListener selectionListener = this;
            PdfDocumentController host;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // host is assigned only here, so onProfileSelected and the forwarding in
                // onProfileStored depend on onCreateDialog having run.
                host = PdfDocumentController.getFrom(getActivity());
                // The fragment's own view is built by calling onCreateView directly and centred at
                // wrap-content size inside a full-size FrameLayout.
                View view = onCreateView(getActivity().getLayoutInflater(), null, savedInstanceState);

                final FrameLayout layout = new android.widget.FrameLayout(host);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.addView(view);

                if (view != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    view.setLayoutParams(params);
                    ContentView content = (ContentView) view.findViewById(R.id.content_view);
                    // The drawing area gets the signature background and a border.
                    content.setContentBackground(getActivity().getResources().getDrawable(R.drawable.pdf_create_signature_background));
                    content.setHasBorder(true);
                }

                FullscreenDialog dialog = new FullscreenDialog(getActivity());
                dialog.showConfirm(R.string.pdf_btn_ok, new FullscreenDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // saveProfile() runs only when hasUnsavedChanges() returns true.
                        if (NewSignatureEditorDialog.this.hasUnsavedChanges()) {
                            NewSignatureEditorDialog.this.saveProfile();
                        }
                    }
                });
                // Confirm is enabled from the start, before anything has been drawn.
                dialog.setConfirmEnabled(true);
                dialog.setContentView(layout);
                dialog.setTitle(R.string.pdf_title_content_editor_sig_2);
                return dialog;
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // isRemoving() is true only when the fragment is actually being removed, not when
                // it is recreated for a configuration change, so the landscape lock from
                // onItemClick is released only then.
                if (isRemoving()) {
                    DialogUtils.setOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }

            }

            @Override
            public final void onProfileStored(ContentProfile profile) {
                // Selection is forwarded only when a host with a viewer exists, since inserting
                // the stamp runs through the viewer; the save notification to listener and the
                // base handling happen regardless.
                if (host != null && host.getViewer() != null) {
                    if (selectionListener != null) {
                        selectionListener.onProfileSelected(profile);
                    }
                }
                if (listener != null) {
                    listener.onProfileSaved(profile);
                }
                super.onProfileStored(profile);
            }

            @Override
            public final void onContentUpdated() {
                // onStateChanged() reads this count.
                ++dismissCount;
                super.onContentUpdated();
            }

            @Override
            public final void onStateChanged() {
                super.onStateChanged();
                FullscreenDialog dialog = (FullscreenDialog) getDialog();
                if (dialog == null) {
                    return;
                }
                // Until onContentUpdated() has been called, the back handler is cleared. After that, a discard
                // confirmation is installed, but only while no back handler is set.
                if (dismissCount == 0) {
                    // disable back handler
                    ((FullscreenDialog) getDialog()).setBackHandler((BackKeyInterceptor) null);
                } else {
                    if (((FullscreenDialog) getDialog()).getBackHandler() == null) {
                        ((FullscreenDialog) getDialog()).setConfirmHandler(getActivity().getString(R.string.fullscreen_dialog_discard_message), getActivity().getString(R.string.save_dialog_discard_button), getActivity().getString(R.string.pdf_btn_cancel));
                    }
                }
            }

            @Override
            public void onProfileSelected(ContentProfile profile) {
                StampInsertTask task;
                task = new StampInsertTask(host, profile);
                host.getViewer().runAnnotationAction(task, true);
            }
        }
    }

    /**
     * True only for stamp annotations that carry an "id" custom field, such as the one
     * StampInsertTask writes for XML profiles whose id is not -1.
     */
    public static boolean isStampWithId(Annotation ann) {
        return ann instanceof StampAnnotation
                && ((StampAnnotation) ann).findCustomField("id");
    }

    /**
     * Receives a profile from ProfileLoader through onProfileLoaded and from
     * NewSignatureEditorDialog after a save through onProfileSaved; ItemsContainer is the instance
     * wired in here.
     */
    public interface ProfileListener {
        void onProfileLoaded(ContentProfile profile);

        void onProfileSaved(ContentProfile profile);
    }

    /**
     * Receives the profile picked in the popup or stored by the editor; the implementations here
     * insert it as a stamp.
     */
    public interface ProfileSelectionListener {
        void onProfileSelected(ContentProfile profile);
    }
}

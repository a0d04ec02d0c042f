/*
 * Offers a fixed list of five file types for opening a file and reports the chosen MIME type,
 * along with the file's URI, parent URI and name, to the hosting activity through OpenAsCallback.
 * The three values come from the arguments and are replaced by saved state after a restore;
 * onSaveInstanceState writes them under the same keys. The list is backed by a static array of
 * label resources, and the click handler maps the tapped label back to a MIME type before
 * dismissing.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.R;

public class OpenAsDialog extends DialogFragment {


    public static final String URI_PARAM = "URI_PARAM";
    public static final String PARENT_PARAM = "PARENT_PARAM";
    public static final String NAME_PARAM = "NAME_PARAM";
    /**
     * Row order of the list; onItemClick indexes this array by the tapped position.
     */
    private static final int[] labelIds = new int[]{
            R.string.txt_document,
            R.string.image_file,
            R.string.audio_file,
            R.string.video_file,
            R.string.open_as_other
    };

    private Uri uri;
    private Uri parentUri;
    private String fileName;
    private Dialog dialog;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(URI_PARAM, uri);
        outState.putParcelable(PARENT_PARAM, parentUri);
        outState.putString(NAME_PARAM, fileName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OpenAsCallback; this is checked once, on attach.
        UiUtils.assertTrue(context instanceof OpenAsCallback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Context context = getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Bundle arguments = getArguments();

        if (arguments != null) {
            uri = arguments.getParcelable(URI_PARAM);
            parentUri = arguments.getParcelable(PARENT_PARAM);
            fileName = arguments.getString(NAME_PARAM);
        }

        // Saved state wins over arguments, so the values survive recreation.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable(URI_PARAM);
            parentUri = savedInstanceState.getParcelable(PARENT_PARAM);
            fileName = savedInstanceState.getString(NAME_PARAM);
        }

        ListView listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setAdapter(new FileTypeListAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                String mimeType = null;
                // Compares label values rather than positions, so reordering labelIds keeps the
                // mapping right. "Other" maps to the empty string, not null, so the callback still
                // runs for it.
                if (labelIds[pos] == R.string.txt_document) {
                    mimeType = "text/plain";
                } else if (labelIds[pos] == R.string.audio_file) {
                    mimeType = "audio/mpeg";
                } else if (labelIds[pos] == R.string.video_file) {
                    mimeType = "video/mp4";
                } else if (labelIds[pos] == R.string.image_file) {
                    mimeType = "image/jpeg";
                } else if (labelIds[pos] == R.string.open_as_other) {
                    mimeType = "";
                }

                // Every label yields a non-null type, so the callback runs whenever the activity
                // implements it; the dialog closes either way.
                if (null != mimeType && getActivity() instanceof OpenAsCallback) {
                    ((OpenAsCallback) getActivity()).onOpenAs(mimeType, uri, parentUri, fileName);
                }
                dialog.dismiss();
            }
        });

        builder.setTitle(R.string.fc_menu_open_as);
        builder.setView(listView);
        dialog = builder.create();

        return dialog;
    }

    /**
     * Read-only adapter over labelIds. The data never changes, so observer registration is
     * ignored, and items carry no objects and no distinct ids.
     */
    private final class FileTypeListAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return true;
        }

        @Override
        public View getView(int n, View convertView, ViewGroup parent) {

            View root;

            // Recycled rows are reused; only their text is reset.
            if (null == convertView) {
                root = View.inflate(getContext(), R.layout.dlg_open_as_list_item, null);
            } else {
                root = convertView;
            }

            TextView textView = (TextView) root.findViewById(R.id.text);
            textView.setText(labelIds[n]);
            return root;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public int getCount() {
            return labelIds.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getItemViewType(int arg0) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return labelIds.length == 0;
        }
    }

    public interface OpenAsCallback {
        void onOpenAs(String mimeType, Uri uri, Uri parentUri, String fileName);
    }
}

/*
 * Builds an alert dialog that, for id 3, shows the serialized list of file names as a recovery
 * list. Item clicks and the context menu on that list are handled by the hosting EditorLauncher.
 * Any other id, a null or empty list, or a different host activity returns the parent builder
 * unchanged.
 */
package com.dalnevia.office;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnevia.libfilemng.fragment.dialog.AlertDialogFragment;
import com.dalnevia.office.officeCommon.R;

import java.util.List;

public class EditorLauncherDialog extends AlertDialogFragment
{
    @Override
    public final AlertDialog.Builder buildDialogBuilder(final Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = super.buildDialogBuilder(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must have been set, since getArguments is read without a null check.
        if (args.getInt("id") == 3)
        {
            List<String> fileList = (List<String>)args.
                    getSerializable("serializable_extra");
            if (fileList != null && !fileList.isEmpty())
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View rl = inflater.inflate(R.layout.document_recovery_dialog, null);
                ListView lv = (ListView)rl.findViewById(R.id.list);
                ArrayAdapter<String> la = new ArrayAdapter<>(getActivity(),
                        R.layout.material_list_layout, fileList);

                FragmentActivity activity = getActivity();
                if (activity instanceof EditorLauncher)
                {
                    // RecoveryListHandler is an inner class, so it is created on the
                    // EditorLauncher instance. One handler serves both item clicks and the context
                    // menu.
                    EditorLauncher.RecoveryListHandler handler = ((EditorLauncher)activity).new RecoveryListHandler();
                    lv.setOnCreateContextMenuListener(handler);
                    lv.setAdapter(la);
                    lv.setOnItemClickListener(handler);

                    builder.setView(rl);
                }
            }

        }

        return builder;
    }
}

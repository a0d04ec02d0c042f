/*
 * Builds the add or edit dialog for an SMB server from the add_smb_server layout. This class fills
 * only the domain field; the base class fills host, user, password and guest and adds the cancel
 * button. On OK the trimmed fields become a new SmbServer, which save either adds or puts in place
 * of the edited server under its id.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.SmbServer;

import java.io.Serializable;

/**
 * Add or edit dialog for an SMB server: its host (host:port for another port than 445), domain,
 * user and password, or a guest.
 */
public class SmbServerDialog extends ServerDialog<SmbServer> {

    public static SmbServerDialog newInstance(Serializable args) {
        SmbServerDialog dialog = new SmbServerDialog();
        dialog.setServerArgs(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A dialog made without a "server" argument adds a server; one made with it edits that
        // server.
        builder.setTitle(getString(server == null ? R.string.add_server_title : R.string.edit_server_title));
        final View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.add_smb_server, null, false);
        if (server != null)
            ((EditText) view.findViewById(R.id.domain)).setText(server.domain);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String user = text(view, R.id.user);
                String pass = text(view, R.id.pass);
                // An empty user counts as a guest even when the box is unchecked. For example,
                // user "" and password "x" give guest true, and both are stored as "".
                boolean guest = ((CheckBox) view.findViewById(R.id.isGuest)).isChecked() || TextUtils.isEmpty(user);
                SmbServer added = new SmbServer(text(view, R.id.domain), text(view, R.id.host), guest ? "" : user, guest ? "" : pass, guest, "");
                save(added);
            }
        });
        return prepareDialog(buildDialog(server, builder, view), view);
    }

    /**
     * WebDavServerDialog reads its fields through this too, so both dialogs trim input the same
     * way.
     */
    static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }
}

/*
 * Builds the add or edit dialog for a WebDAV server from the add_webdav_server layout. Here it
 * adds the https box and the port field; the base class fills host, user, password and guest.
 * Toggling https rewrites the port to 443 or 80. On OK the box decides the server type, the port
 * is parsed with a fallback, and save either adds the new WebDavServer or puts it in place of the
 * edited one under its id.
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
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.WebDavServer;

import java.io.Serializable;

/**
 * Add or edit dialog for a WebDAV server: its host and port, http or https, and the user and
 * password, or a guest.
 */
public class WebDavServerDialog extends ServerDialog<WebDavServer> {

    public static WebDavServerDialog newInstance(Serializable args) {
        WebDavServerDialog dialog = new WebDavServerDialog();
        dialog.setServerArgs(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(server == null ? R.string.add_server_title : R.string.edit_server_title));
        final View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.add_webdav_server, null, false);
        final CheckBox https = (CheckBox) view.findViewById(R.id.useHttps);
        // Switching between http and https sets the port to that one's usual port.
        https.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                ((EditText) view.findViewById(R.id.serverPort)).setText(checked ? "443" : "80");
            }
        });
        // setChecked fires the listener above, which writes the usual port. The kept port is
        // written after it so it wins; the other order would show 443 or 80 instead.
        if (server != null) {
            https.setChecked(server.type == NetworkServer.Type.WEBDAV_SSL);
            ((EditText) view.findViewById(R.id.serverPort)).setText(String.valueOf(server.port));
        }
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String user = SmbServerDialog.text(view, R.id.user);
                String pass = SmbServerDialog.text(view, R.id.pass);
                boolean guest = ((CheckBox) view.findViewById(R.id.isGuest)).isChecked() || TextUtils.isEmpty(user);
                // The type comes only from the https box, never from the port number.
                NetworkServer.Type type = https.isChecked() ? NetworkServer.Type.WEBDAV_SSL : NetworkServer.Type.WEBDAV_PLAIN;
                int port;
                try {
                    port = Integer.parseInt(SmbServerDialog.text(view, R.id.serverPort));
                } catch (NumberFormatException e) {
                    // A port that is empty or not a number falls back to the usual port of the
                    // chosen scheme. For example, "abc" with https checked gives 443.
                    port = https.isChecked() ? 443 : 80;
                }
                // Guest handling matches the SMB dialog: a guest gets an empty user and password.
                WebDavServer added = new WebDavServer(type, SmbServerDialog.text(view, R.id.host),
                        port, guest ? "" : user, guest ? "" : pass, guest, "");
                save(added);
            }
        });
        return prepareDialog(buildDialog(server, builder, view), view);
    }
}

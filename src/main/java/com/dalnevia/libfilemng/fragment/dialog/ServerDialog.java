package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnevia.libfilemng.FtpServer;
import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.servers.ServersManager;

import java.io.Serializable;

/**
 * Adds a network server, or edits the one passed in (its "server" argument). The subclass builds
 * the view with the fields of its kind; the host, user, password, guest and display name fields
 * (ids host, user, pass, isGuest, showas) are filled here. The server is kept by ServersManager,
 * then the list of servers the dialog was shown in is listed again.
 */
public abstract class ServerDialog<T extends NetworkServer> extends TransactionDialogFragment {
    protected T server;

    public void setServerArgs(Serializable server) {
        Bundle args = new Bundle();
        args.putSerializable("server", server);
        setArguments(args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            server = (T) getArguments().getSerializable("server");
    }

    /** The dialog is up: the host field has the focus. */
    protected void onDialogShown(View view, DialogInterface dialog) {
        view.findViewById(R.id.host).requestFocus();
    }

    /** Fills the common fields from the server (when editing one) and makes the dialog. */
    protected AlertDialog buildDialog(T server, AlertDialog.Builder builder, View view) {
        if (server != null) {
            setText(view, R.id.host, server.host);
            setText(view, R.id.user, server.user);
            setText(view, R.id.pass, server.pass);
            if (server instanceof FtpServer)
                setText(view, R.id.showas, ((FtpServer) server).displayName);
            ((CheckBox) view.findViewById(R.id.isGuest)).setChecked(server.guest);
        }
        builder.setView(view);
        builder.setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }

    private static void setText(View view, int id, String text) {
        EditText field = (EditText) view.findViewById(id);
        if (field != null)
            field.setText(text);
    }

    protected Dialog prepareDialog(AlertDialog dialog, final View view) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                onDialogShown(view, shown);
            }
        });
        return dialog;
    }

    /** Keeps the server from the dialog: as a new one, or in place of the one edited. */
    protected void save(NetworkServer added) {
        if (server == null || server.id < 0) {
            addServer(added);
        } else {
            added.id = server.id;
            updateServer(added);
        }
    }

    protected void addServer(NetworkServer server) {
        ServersManager.getInstance().addServer(server);
        refreshList();
    }

    protected void updateServer(NetworkServer server) {
        ServersManager.getInstance().updateServer(server);
        refreshList();
    }

    private void refreshList() {
        Fragment list = getParentFragment();
        if (list instanceof DirFragment)
            ((DirFragment) list).refresh();
    }
}

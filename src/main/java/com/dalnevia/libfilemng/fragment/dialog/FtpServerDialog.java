/*
 * Builds the add/edit form for an FTP or FTPS server entry and turns the user's input into a new
 * FtpServer when OK is pressed. The inherited server field sets the mode: when it is non-null its
 * values fill in the form, and unless its id is negative that id is carried over so the entry is
 * updated. A radio listener on the protocol type keeps the visible rows, the default port and the
 * focus chain in step with the chosen type. Final assembly is left to the inherited buildDialog
 * and prepareDialog.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.networking.R;
import com.fenlerel.prefs.PreferenceFactory;
import com.dalnevia.libfilemng.FtpServer;
import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.office.ui.textenc.TextEncodingView;

import java.io.Serializable;

public class FtpServerDialog extends ServerDialog<FtpServer>
    {

    /**
     * The argument object is passed unchanged to the inherited setServerArgs.
     */
    public static FtpServerDialog newInstance(Serializable args)
        {
        FtpServerDialog dialog = new FtpServerDialog();
        dialog.setServerArgs(args);
        return dialog;
        }

    @Override
    protected final void onDialogShown(View view, DialogInterface dialog)
        {

        super.onDialogShown(view, dialog);

        AlertDialog d = (AlertDialog) dialog;


        // -1, -2 and -3 are DialogInterface's positive, negative and neutral button ids. Pressing
        // up from any of them moves focus to the showas field.
        int nUp = R.id.showas;

        d.getButton(-1).setNextFocusUpId(nUp);
        d.getButton(-2).setNextFocusUpId(nUp);
        d.getButton(-3).setNextFocusUpId(nUp);

        }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(server == null ? R.string.add_server_title : R.string.edit_server_title));

        Context context = builder.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        final View view = inflater.inflate(R.layout.add_ftp_server, null, false);

        RadioGroup serverType = (RadioGroup) view.findViewById(R.id.serverType);
        // Switching type resets the port to the protocol default (21 for FTP, 990 for FTPS) and
        // changes where focus goes after the password field. FTP moves it to the guest checkbox;
        // FTPS hides that row, unchecks the box so a hidden guest flag cannot carry over, and
        // moves it to the implicit-mode button.
        serverType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
             {
             if (checkedId == R.id.typeFTP)
                 {
                 view.findViewById(R.id.encryptionModeRow).setVisibility(View.GONE);
                 view.findViewById(R.id.anonymousRow).setVisibility(View.VISIBLE);
                 ((EditText) view.findViewById(R.id.serverPort)).setText("21");
                 view.findViewById(R.id.pass).setNextFocusForwardId(R.id.isGuest);
                 view.findViewById(R.id.pass).setNextFocusDownId(R.id.isGuest);
                 view.findViewById(R.id.encoding).setNextFocusUpId(R.id.isGuest);
                 }
             else {
                 view.findViewById(R.id.encryptionModeRow).setVisibility(View.VISIBLE);
                 view.findViewById(R.id.anonymousRow).setVisibility(View.GONE);
                 ((CheckBox) view.findViewById(R.id.isGuest)).setChecked(false);
                 ((EditText) view.findViewById(R.id.serverPort)).setText("990");
                 view.findViewById(R.id.pass).setNextFocusForwardId(R.id.modeImplicit);
                 view.findViewById(R.id.pass).setNextFocusDownId(R.id.modeImplicit);
                 view.findViewById(R.id.encoding).setNextFocusUpId(R.id.modeImplicit);
                 }
             }
        });

        // The listener is registered first so that checking the stored type here also updates the
        // rows. The stored port is written afterwards because a type change overwrites the port
        // field with the default.
        if (server != null)
            {
            ((RadioButton) view.findViewById(server.type == NetworkServer.Type.FTP ? R.id.typeFTP : R.id.typeFTPS)).setChecked(true);
            ((RadioButton) view.findViewById(server.conn == FtpServer.ConnectionMode.Active ? R.id.modeActive : R.id.modePassive)).setChecked(true);
            ((RadioButton) view.findViewById(server.crypt == FtpServer.EncryptionMode.Implicit ? R.id.modeImplicit : R.id.modeExplicit)).setChecked(true);
            ((EditText) view.findViewById(R.id.serverPort)).setText("" + (server.port));
            ((TextEncodingView) view.findViewById(R.id.encoding)).selectEncoding(server.encoding);
            }

        ((RadioButton) view.findViewById(R.id.modeActive)).setText(getActivity().getString(R.string.ftp_server_active));
        ((RadioButton) view.findViewById(R.id.modePassive)).setText(getActivity().getString(R.string.ftp_server_passive));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(final DialogInterface dialog, int which)
                {
                NetworkServer newS1;
                // Anything other than the FTP button, including no selection, counts as FTPS.
                NetworkServer.Type type = ((RadioGroup) view.findViewById(R.id.serverType)).getCheckedRadioButtonId() == R.id.typeFTP ? NetworkServer.Type.FTP : NetworkServer.Type.FTPS;
                String host = (((EditText) view.findViewById(R.id.host)).getText().toString());
                {
                // In test mode, a host of the form test=ms_timeout flips the boolean ms_timeout in
                // the filebrowser_settings preferences and shows the new value in a toast. Errors
                // here are swallowed, and the entry is still saved with that host.
                if (com.fenlerel.registration2.RegistrationInfo.isTestMode() && host != null)
                    {
                    try
                        {
                        String[] sp = host.split("=");
                        if (sp != null && sp.length == 2)
                            {
                            if ("test".equals(sp[0]))
                                {
                                String settingName = null;
                                if ("ms_timeout".equals(sp[1]))
                                    settingName = "ms_timeout";

                                if (settingName != null)
                                    {
                                    PreferenceFactory sp2 = PreferenceFactory.get("filebrowser_settings");
                                    boolean xx = !sp2.getBoolean(settingName, false);
                                    SharedPreferences.Editor editor = sp2.edit();
                                    editor.putBoolean(settingName, xx);
                                    editor.apply();
                                    Toast.makeText(AppContext.get(), "set " + settingName + "=" + xx, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    catch (Throwable t)
                        {
                        }
                    }
                }

                int port;
                try
                    {
                    // An empty or non-numeric port falls back to the type's default; for example,
                    // a blank field with FTPS selected gives 990.
                    port = Integer.parseInt(((EditText) view.findViewById(R.id.serverPort)).getText().toString());
                    }
                catch (NumberFormatException e)
                    {
                    port = type == NetworkServer.Type.FTP ? 21 : 990;
                    }
                String user = ((EditText) view.findViewById(R.id.user)).getText().toString();
                String pass = ((EditText) view.findViewById(R.id.pass)).getText().toString();
                boolean anon = ((CheckBox) view.findViewById(R.id.isGuest)).isChecked();
                // A checked guest box blanks the credentials. An unchecked box with both user and
                // password empty is still treated as anonymous, so empty credentials always give
                // anon true.
                if (anon)
                    {
                    user = "";
                    pass = "";
                    }
                else if (TextUtils.isEmpty(user) && TextUtils.isEmpty(pass))
                    anon = true;

                String encoding = ((TextEncodingView) view.findViewById(R.id.encoding)).getSelectedEncoding();
                String showas = ((EditText) view.findViewById(R.id.showas)).getText().toString();
                // Both modes are read whatever the type. Active needs modeActive checked and
                // Implicit needs modeImplicit checked; otherwise the values are Passive and
                // Explicit, so an FTP entry also stores the state of the hidden encryption group.
                FtpServer.ConnectionMode conn =
                    (((RadioGroup) view.findViewById(R.id.serverMode)).getCheckedRadioButtonId() == R.id.modeActive)
                    ? FtpServer.ConnectionMode.Active :
                    FtpServer.ConnectionMode.Passive;

                FtpServer.EncryptionMode crypt =
                    (((RadioGroup) view.findViewById(R.id.encryptionMode)).getCheckedRadioButtonId() == R.id.modeImplicit)
                    ? FtpServer.EncryptionMode.Implicit :
                    FtpServer.EncryptionMode.Explicit;

                NetworkServer newS = new FtpServer(type, host, port, user, pass, anon, encoding, showas, conn, crypt);

                // A negative id also counts as a new entry. Otherwise the new object takes the
                // edited entry's id before it goes to updateServer.
                if (server == null || server.id < 0)
                    {
                    addServer(newS);
                    }
                else
                    {
                    newS1 = newS;
                    newS1.id = server.id;
                    updateServer(newS1);
                    }
                }
            });

        // The builder, which holds the title and OK button, goes with the filled-in form to the
        // inherited buildDialog and then prepareDialog, and their result is the dialog returned.
        return prepareDialog(buildDialog(server, builder, view), view);
        }
    }

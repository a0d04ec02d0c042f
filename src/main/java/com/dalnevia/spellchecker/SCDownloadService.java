/*
 * Relays dictionary commands from the spell-check screens to LanguageDownloadService and turns its
 * state replies into local broadcasts. On creation the service binds to the downloader, and
 * outgoing messages wait in a list until the binding arrives. A download both starts the
 * downloader as a started service and sends it a state query whose replyTo is this service's
 * main-thread messenger, so replies reach onState. onState folds the downloader's states into the
 * four public ones before broadcasting.
 */
package com.dalnevia.spellchecker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The spell-check screens' side of the dictionary downloads: a command ("download_command") for a
 * dictionary ("downloadDictName") goes to LanguageDownloadService, and the states and progress it
 * reports back through its messenger are broadcast in-process as
 * com.dalnevia.spellchecker.DICTIONARY_DOWNLOAD_STATUS ("dictionary", "state", "percentage").
 */
public class SCDownloadService extends Service {
    private static final String TAG = "SCDownloadService";
    public static final String ACTION_STATUS = "com.dalnevia.spellchecker.DICTIONARY_DOWNLOAD_STATUS";

    public enum COMMANDS {
        DOWNLOAD, CANCEL
    }

    public enum DOWNLOAD_STATES {
        STARTED, FINISHED, CANCELLED, ERROR
    }

    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only replies of this kind are handled. arg1 is an index into DownloadState.values(),
            // so that enum's order must match what the sender puts there, and arg2 is the
            // percentage.
            if (msg.what == 4) {
                onState((String) msg.obj, LanguageDownloadService.DownloadState.values()[msg.arg1], msg.arg2);
            }
        }
    });
    /**
     * Null before the binding completes and after a disconnect; while it is null, send queues
     * instead of sending.
     */
    private Messenger downloader;
    /**
     * Messages waiting for the connection to the download service.
     */
    private final List<Message> pending = new ArrayList<>();
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloader = new Messenger(service);
            // Sends queued messages in the order they arrived; clearing the list afterwards keeps
            // them from being sent twice on a later reconnect.
            for (Message message : pending) {
                send(message);
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloader = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, LanguageDownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a dictionary name, is ignored. START_NOT_STICKY keeps the
        // system from restarting the service with a null intent.
        String name = intent != null ? intent.getStringExtra("downloadDictName") : null;
        if (name == null) {
            return START_NOT_STICKY;
        }
        // Only the exact CANCEL string cancels; a missing or any other command is taken as a
        // download.
        if (COMMANDS.CANCEL.toString().equals(intent.getStringExtra("download_command"))) {
            Message cancel = Message.obtain(null, 5, name);
            send(cancel);
        } else {
            // Starting the downloader, not only binding to it, keeps it running after this service
            // unbinds in onDestroy.
            startService(new Intent(this, LanguageDownloadService.class).putExtra("downloadDictName", name));
            // Asks for the download's state, which also makes this the receiver of its progress;
            // a download not known yet is answered within 10 s.
            Message state = Message.obtain(null, 3, (int) (System.currentTimeMillis() / 1000L) + 10, 0, name);
            state.replyTo = replies;
            send(state);
        }
        return START_NOT_STICKY;
    }

    private void send(Message message) {
        if (downloader == null) {
            pending.add(message);
            return;
        }
        try {
            downloader.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "download service gone", e);
        }
    }

    private void onState(String name, LanguageDownloadService.DownloadState state, int percentage) {
        DOWNLOAD_STATES status;
        switch (state) {
            case COMPLETED:
                status = DOWNLOAD_STATES.FINISHED;
                // A completed download is always reported at 100, whatever arg2 held: COMPLETED
                // with arg2 37 broadcasts FINISHED and 100.
                percentage = 100;
                break;
            case CANCELLED:
                status = DOWNLOAD_STATES.CANCELLED;
                break;
            case WATING_SYNC:
            case PENDING:
            case STARTED:
                status = DOWNLOAD_STATES.STARTED;
                break;
            // Any other DownloadState constant not listed above is reported as ERROR.
            default:
                status = DOWNLOAD_STATES.ERROR;
                break;
        }
        Intent intent = new Intent(ACTION_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dictionary", name);
        intent.putExtra("state", status.toString());
        intent.putExtra("percentage", percentage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Wraps one SQLiteDatabase so that queries, statements and inserts go through it, optionally
 * inside a transaction. The order is beginTransaction, then the statements, then
 * setTransactionSuccessful on success, and endTransaction in every case. Ending without the
 * success mark rolls the work back.
 */
package com.fenlerel.pdf.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;

/**
 * Statements on the profile database, in a transaction once beginTransaction was called. Values
 * are bound as parameters.
 */
public final class SQLiteTransaction {

    private final SQLiteDatabase db;

    public SQLiteTransaction(SQLiteDatabase db) {
        this.db = db;
    }

    public final void beginTransaction() {
        db.beginTransaction();
    }

    public final void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * The inTransaction check lets endTransaction be called from a finally block even when
     * beginTransaction was never reached.
     */
    public final void endTransaction() {
        if (db.inTransaction())
            db.endTransaction();
    }

    public final Cursor rawQuery(String sql, String[] args, CancellationSignal cancellationSignal) {
        return db.rawQuery(sql, args, cancellationSignal);
    }

    public final void execSQL(String sql, String[] args) {
        // SQLiteDatabase.execSQL with bind arguments throws on a null array, so a null args
        // becomes an empty one.
        db.execSQL(sql, args == null ? new Object[0] : args);
    }

    /**
     * Runs an INSERT and returns the new row's id.
     */
    public final long executeInsert(String sql, String[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            // Placeholders are 1-based, so args[0] binds ?1. A null binds SQL NULL, and every
            // other value is bound as text and left to the column's affinity.
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null)
                    statement.bindNull(i + 1);
                else
                    statement.bindString(i + 1, args[i]);
            }
            // Gives the new row id, or -1 when the insert did not add a row.
            return statement.executeInsert();
        } finally {
            // Runs in finally so the compiled statement is released even when the insert throws.
            statement.close();
        }
    }
}

package org.apache.poi.hssf.usermodel;

/**
 * The recalculation of a workbook's formulas. Changed cells mark the workbook dirty; a calculation
 * pass then evaluates every formula once, the cells it reads first. With a listener (e) the passes
 * run on a background thread and the listener is told to show the progress and refresh the view.
 */
public class Recalculation {

    /** Who is told about background recalculation. */
    public interface Listener {
        void showProgressIndicator();

        void hideProgressIndicator();

        /** The values changed: the view is refreshed. */
        void scheduleRecalc();

        void onRecalcOutOfMemory();

        void onRecalcLowMemory();

        /** Whether there is memory enough for a pass. */
        boolean hasEnoughMemory();
    }

    /** Whether the background work should stop. */
    public boolean c;
    /** The lock of the background work. */
    public final Object d = new Object();
    /** The listener, or null. */
    public Listener e;
    /** Whether a pass is running (cells with formulas then can't be edited). */
    public boolean f;

    private final HSSFWorkbook workbook;
    private Thread thread;
    private boolean requested;

    public Recalculation(HSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /** Asks for a pass in the background (at once, on this thread, without a listener). */
    public void a() {
        if (e == null) {
            calculate(workbook, false);
            return;
        }
        synchronized (d) {
            requested = true;
            c = false;
            if (thread == null) {
                thread = new Thread(this::loop, "recalculation");
                thread.setDaemon(true);
                thread.start();
            }
            d.notifyAll();
        }
    }

    /** Stops the background work. */
    public void b() {
        synchronized (d) {
            c = true;
            requested = false;
            d.notifyAll();
        }
    }

    private void loop() {
        while (true) {
            synchronized (d) {
                while (!requested && !c) {
                    try {
                        d.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (c) {
                    thread = null;
                    return;
                }
                requested = false;
                f = true;
            }
            Listener listener = e;
            try {
                if (listener != null && !listener.hasEnoughMemory()) {
                    listener.onRecalcLowMemory();
                } else {
                    if (listener != null)
                        listener.showProgressIndicator();
                    synchronized (workbook) {
                        calculate(workbook, false);
                    }
                    if (listener != null)
                        listener.scheduleRecalc();
                }
            } catch (OutOfMemoryError oom) {
                if (listener != null)
                    listener.onRecalcOutOfMemory();
            } finally {
                f = false;
                if (listener != null)
                    listener.hideProgressIndicator();
            }
        }
    }

    /** Marks the workbook's formulas as needing a pass. */
    static void dirty(HSSFWorkbook workbook) {
        workbook.h = true;
    }

    /** Calculates the formulas (all of them, or only when something changed); answers how many were calculated. */
    static int calculate(HSSFWorkbook workbook, boolean all) {
        if (!all && !workbook.h)
            return 0;
        workbook.h = false;
        return new Evaluator(workbook).all();
    }
}

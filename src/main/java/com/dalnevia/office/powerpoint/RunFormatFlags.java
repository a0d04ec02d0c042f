package com.dalnevia.office.powerpoint;

import org.apache.poi.hslf.usermodel.RichTextRun;

/** Character flags set on all the runs of a shape at once. */
final class RunFormatFlags
{
    private RunFormatFlags()
    {
    }

    /** A character flag by its property id (0 bold, 1 italic, 2 underline, 3 shadow, 6 strikethrough). */
    enum Flag
    {
        BOLD(0), ITALIC(1), UNDERLINE(2), SHADOW(3), STRIKETHROUGH(6);

        private final int id;

        Flag(int id)
        {
            this.id = id;
        }

        boolean isSet(RichTextRun run)
        {
            return run.f(id).a();
        }

        /** Sets the flag on the run: off when it was on for all runs, else on. */
        void apply(RichTextRun run, boolean allSet)
        {
            run.b(id, !allSet);
        }
    }
}

package com.dalnevia.office.powerpoint;

/** The text formatting the editor's menus and keys ask of the text being edited. */
final class FormatCommands
{
    private FormatCommands()
    {
    }

    /** What formats the text being edited. */
    interface Listener
    {
        void toggleBold();

        void toggleItalic();

        void toggleUnderline();

        void toggleStrikethrough();

        void toggleShadow();

        void toggleSubscript();

        void increaseFontSize();

        void decreaseFontSize();

        void alignLeft();

        void alignCenter();

        void alignRight();

        void toggleBullets();

        void toggleNumbering();

        void enableListStyle();

        void disableListStyle();

        boolean isBulletActive();

        boolean isNumberActive();

        /** The edits so far become a step of the history. */
        void commitEdits();
    }
}

/*
 * Holds one page of items plus a cursor that points to the next page. browseAll calls a PageLoader
 * with a null cursor first, prints each page and passes on each returned cursor, and it stops once
 * a page's cursor is null. The String constructor fills ten sample FileResult items through an
 * unchecked cast to T.
 */
package com.fenlerel.connect.common.files;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Pager<T> {


    private String cursor;
    private List<T> items;

    public Pager() {
    }


    /**
     * The unchecked cast holds only when T is FileResult or one of its supertypes. For any other
     * T, a ClassCastException appears later, where an item is read as T.
     */
    public Pager(String user) {
        cursor = "encodedCursorString";
        items = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            items.add((T) new FileResult("test" + i));
        }
    }

    public Pager(List<T> items, String cursor) {
        this.items = items;
        this.cursor = cursor;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }




    /**
     * Walks items, so items must be non-null. The no-argument constructor leaves items null until
     * setItems is called.
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        for (T item : items) {
            buff.append(item);
            buff.append("\n");
        }
        buff.append("cursor = ");
        buff.append(cursor);
        return buff.toString();
    }

    public void print(PrintStream out) {
        for (T item : items) {
            out.println(String.valueOf(item));
        }
        out.println("cursor = "+cursor);
    }

    public static interface PageLoader {
        Pager load(String cursor);
    }

    /**
     * Loops until the loader returns a page whose cursor is null. A loader that never does this
     * keeps the loop running.
     */
    public static void browseAll(PageLoader loader) {


        String cursor = null;
        do {

            Pager pager = loader.load(cursor);

            pager.print(System.out);

            cursor = pager.getCursor();

        } while (cursor != null);
    }



}

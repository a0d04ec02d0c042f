/*
 * Holds one page of items and the cursor string for the next page. transform() maps each item
 * through a Transformer, keeping item order and the same cursor. The nested interfaces declare
 * callback shapes for mapping and filtering.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.List;

public class PaginatedResults<T> {

    private String nextCursor;
    private List<T> items;

    public PaginatedResults() {
    }

    public PaginatedResults(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public PaginatedResults(String nextCursor, List<T> items) {
        this.nextCursor = nextCursor;
        this.items = items;
    }

    /**
     * Requires items to be set; the no-arg and one-argument constructors leave it null, and then
     * the loop throws NullPointerException. Always returns a new instance backed by a new
     * ArrayList.
     */
    public <B> PaginatedResults<B> transform(Transformer<T, B> t) {
        List<B> items2 = new ArrayList<>();
        for (T v : items) {
            items2.add(t.transform(v));
        }
        return new PaginatedResults<B>(nextCursor, items2);
    }

    public interface MultiTransformer<Q, R> {
        List<R> transform (List<Q> inList);
    }

    public interface Transformer<Q, R> {
        R transform(Q v);
    }

    /**
     * Unlike MultiTransformer, accepts a list of any subtype of Q.
     */
    public interface TransformerAll<Q, R> {
        List<R> transform(List<? extends Q> v);
    }

    public interface Filter<Q> {
        boolean accept(Q v);
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // For two items "a" and "b" with cursor "c", this builds "Result size: 2\na\nb\nnextCursor
        // = c". A null cursor prints as "null", and null items throw here.
        StringBuilder sb = new StringBuilder();
        sb.append("Result size: ");
        sb.append(items.size());
        sb.append("\n");
        for (T item : items) {
            sb.append(item);
            sb.append("\n");
        }
        sb.append("nextCursor = ");
        sb.append(nextCursor);
        return sb.toString();
    }
}

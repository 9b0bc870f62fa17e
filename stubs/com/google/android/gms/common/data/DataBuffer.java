package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Play services data buffer: the rows of one answer, and whether the service
 * holds more rows after them. release() drops the rows.
 */
public class DataBuffer<T> implements Iterable<T> {
    private final List<T> rows;
    final boolean nextPage;

    protected DataBuffer(List<T> rows, boolean nextPage) {
        this.rows = new ArrayList<>(rows);
        this.nextPage = nextPage;
    }

    public int getCount() { return rows.size(); }
    public T get(int i) { return rows.get(i); }
    public void release() { rows.clear(); }
    @Override public Iterator<T> iterator() { return rows.iterator(); }
}

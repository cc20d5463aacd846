/*
 * Keeps a newest-first list with an optional size cap: plain add and addAll insert at index 0, and
 * each insert then drops whatever lies past maxSize, so the oldest entries fall off the end. A
 * maxSize of -1, the value the no-argument constructor leaves, means no cap.
 */
package com.miretix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FixedSizeList<E> extends ArrayList<E> {
    private int maxSize =-1;

    private void trimToMaxSize() {
        if (maxSize == -1)
            return;
        int size = size();
        if (size > maxSize) {
            removeRange(maxSize, size());
        }
    }

    /**
     * One insert makes the size at most maxSize+1, so removing index maxSize drops exactly the
     * overflow: with maxSize 3 and [c,b,a], adding d gives [d,c,b,a] and a is removed.
     */
    private void removeOverflow() {
        if (maxSize == -1)
            return;
        int size = size();
        if (size > maxSize) {
            remove(maxSize);
        }
    }

    @Override
    public boolean add(E e) {
        add(0, e);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return addAll(0, c);
    }

    public List<E> reverse() {
        Collections.reverse(this);
        return this;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        removeOverflow();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean b = super.addAll(index, c);
        trimToMaxSize();
        return b;
    }

    public FixedSizeList(int maxSize) {
        super();
        this.maxSize = maxSize;
    }

    public FixedSizeList() {
        super();
    }
}

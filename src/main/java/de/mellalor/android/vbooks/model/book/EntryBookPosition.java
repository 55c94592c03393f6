package de.mellalor.android.vbooks.model.book;

import java.io.Serializable;

/**
 * A book position that combines a page number and a page area for representing
 * an entry position inside a book.
 */
public final class EntryBookPosition implements Serializable {

    private static final long serialVersionUID = -4055859101006928062L;

    private final int pageNumber;
    private final PageArea pageArea;

    /**
     * Stores the page area reference as passed.
     */
    public EntryBookPosition(int pageNumber, PageArea pageArea) {
        this.pageNumber = pageNumber;
        this.pageArea = pageArea;
    }

    public int pageNumber() {
        return this.pageNumber;
    }

    public PageArea pageArea() {
        return this.pageArea;
    }
}

/*
 * Contract the list and map library views share: switch edit mode, replace the shown books, and
 * register the listener.
 */
package de.mellalor.android.vbooks.gui.views;

import de.mellalor.android.vbooks.model.book.LibraryBook;

import java.util.List;

public interface IBookLibraryView {

	public abstract void enableEdit(boolean edit);

	public abstract void refresh(List<LibraryBook> books);

	public abstract void setBookLibraryViewListener(BookLibraryViewListener bookLibraryViewListener);

}

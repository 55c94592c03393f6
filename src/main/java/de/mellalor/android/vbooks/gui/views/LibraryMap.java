/*
 * Library view that shows books as POIs on the map and opens a dialog for the one tapped. refresh
 * stores the books and, while a map is attached, redraws one POI per book location with the book's
 * index as its ID; the click listener uses that ID to find the book. The dialog result is reported
 * as a delete in edit mode and as a selection otherwise. After unloadMap, refresh only stores the
 * list until reloadMap attaches a map again.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.widget.RelativeLayout;

import de.velravik.mobile.maps.poi.POI;
import de.mellalor.android.vbooks.gui.dialogs.IDialogListener;
import de.mellalor.android.vbooks.gui.dialogs.LibraryBookDialog;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.LibraryBook;

import java.util.List;

public class LibraryMap extends RelativeLayout implements IBookLibraryView {
	private boolean editable = false;
	private List<LibraryBook> books;
	private LibraryBookDialog dialog;

	private Map map;
	private BookLibraryViewListener listener;
	private final PoiHelper poiHelper;

	public LibraryMap(Context context) {
		super(context);
		poiHelper = new PoiHelper(context);
		reloadMap(context);
	}

	public void unloadMap() {
		map = null;
		removeAllViews();
	}

	/**
	 * Takes the shared map instance, replaces any child views with it and registers the click
	 * listener again, so clicks reach this view after each reload.
	 */
	public void reloadMap(Context context) {
		map = Map.getInstance(context);
		removeAllViews();
		addView(map);
		
		map.setPoiClickedListener(new Map.PoiClickedListener() {
			@Override
			public void onPoiClicked(int poiIndex) {
				// poiIndex is the book's position in the list last passed to refresh.
				dialog = new LibraryBookDialog(getContext(),
						books.get(poiIndex), editable);
				dialog.setDialogListener(new IDialogListener() {
					@Override
					public void onResult(Object result) {
						if (listener != null) {
							// editable is read when the dialog reports back; the same flag was
							// passed to the dialog when it was created.
							if (editable) {
								listener.onDelete(((LibraryBook) result).getId());
							} else {
								listener.onSelected(((LibraryBook) result).getId());
							}
						}
					}

					@Override
					public void onDismiss() {

					}

					@Override
					public void onCancel() {

					}
				});
				dialog.show();
			}
		});
	}

	@Override
	public void enableEdit(boolean edit) {
		editable = edit;
	}

	@Override
	public void refresh(List<LibraryBook> books) {
		this.books = books;

		if (map != null) {
			map.removeAllPois();
			for (int i = 0; i < books.size(); i++) {
				LibraryBook book = books.get(i);
				List<BookLocation> locs = book.getLocations();
				for (BookLocation loc : locs) {
					POI poi = poiHelper.getPoiForType(book.getType());
					poi.setID(i);
					poi.setGeoPositionWGS84(Float.parseFloat(loc.geoLocation().getLongitude()), Float
							.parseFloat(loc.geoLocation().getLatitude()));
					map.insertPoi(poi);
				}
			}
			map.setZoomCenter();
			map.refreshReload();
		}
	}

	@Override
	public void setBookLibraryViewListener(BookLibraryViewListener bookLibraryViewListener) {
		listener = bookLibraryViewListener;
	}
}

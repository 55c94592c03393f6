/*
 * Shows one PDF page of a book at a time. It converts between the book's page coordinates, in
 * tenths of a millimetre with y measured up from the bottom edge, and the reader's pixel
 * coordinates with y measured down from the top. loadPage opens the page's PDF, records its size,
 * reuses or creates the PDFReader and hands it the document. Highlights, bitmaps and taps all go
 * through CoordinatesHelper, which reads the reader's current page size on each call.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFReader;

import de.mellalor.android.vbooks.infrastructure.utils.MeasurementHelper;
import de.mellalor.android.vbooks.model.book.Book;
import de.mellalor.android.vbooks.model.book.BookPage;
import de.mellalor.android.vbooks.model.book.PageArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a single PDFReader that is reused across pages. Each page opens its own Document, which
 * is closed when the next page replaces it or the viewer is destroyed.
 */
public class PdfViewer extends RelativeLayout {

	private PdfListener mListener;

	/**
	 * Starts as a fresh Document; the first successful loadPage closes it and replaces it with the
	 * opened page.
	 */
	private Document currentDoc = new Document();

	/**
	 * Null until the first successful loadPage; the highlight and bitmap methods use it without a
	 * check, so a page must be loaded first.
	 */
	private PDFReader currentReader;

	/** Helper to re-calculate the BookPage coordinates to PDF coordinates (handles page scaling) **/
	private final CoordinatesHelper coordinatesHelper = new CoordinatesHelper();
	
	/**
	 * Never reset, so onPageDisplayed fires once per viewer, for the first page shown, not once
	 * per page.
	 */
	private boolean pdfFirstDisplay = true;

	public void setSingleTappListener(PdfListener listener) {
		mListener = listener;
	}

	public PdfViewer(Context context) {
		super(context);
	}

	public PdfViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each area is converted to reader pixels with the current page size, and the whole list is
	 * drawn in one call.
	 */
	public void drawEntryHighlight(List<PageArea> pageAreas) {
		List<Rect> rects = new ArrayList<>();
		for (PageArea pageArea : pageAreas) {
			rects.add(coordinatesHelper.getRect(pageArea));
		}
		currentReader.drawRects(rects);
	}

	public void removeHighlights() {
		currentReader.removeRects();
	}

	/**
	 * Returns false if the page's PDF could not be opened; the page already shown then stays.
	 */
	public boolean gotoPage(int pageNo, Book book) {
		return loadPage(book.getPage(getContext(), pageNo), book.getPassword());
	}

	public Bitmap getBitmapForPageArea(PageArea pageArea) {
		return currentReader.getBitmapForRect(coordinatesHelper.getRect(pageArea));
	}

	/**
	 * Releases the document and the reader, then has the library remove its temporary files.
	 */
	public void onDestroy() {
		if (currentDoc != null) {
			currentDoc.Close();
			currentDoc = null;
		}
		if (currentReader != null) {
			currentReader.PDFClose();
		}
		Global.RemoveTmp();

	}

	private boolean loadPage(BookPage bookPage, String password) {
		Document doc = new Document();
		// Open returns 0 on success; any other code makes loadPage return false without touching
		// the reader or the current document.
		int err = doc.Open(bookPage.pdfFile(), password);
		switch (err) {
		case 0:
			// Both sizes come from page 0 of the opened file.
			this.coordinatesHelper.docWidth10thOfMm = MeasurementHelper.get10thOfMmForDots(doc.GetPageWidth(0));
			this.coordinatesHelper.docHeight10thOfMm = MeasurementHelper.get10thOfMmForDots(doc.GetPageHeight(0));
			doc.SetCache(Global.tmp_path + "/temp.dat");
			// An existing reader is closed and later reopened rather than replaced, so the same
			// view stays in the layout.
			if (this.currentReader != null) {
				this.currentReader.PDFClose();
			} else {
				this.currentReader = new PDFReader(getContext());
			}
			// The document of the previous page is closed once the reader has let it go, and
			// this page's document is kept to be closed in turn.
			if (this.currentDoc != null) {
				this.currentDoc.Close();
			}
			this.currentDoc = doc;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The reader is added only once; removeAllViews clears any other children before that
			// first add.
			if (this.currentReader.getParent() == null) {
				removeAllViews();
				addView(this.currentReader, lp);
			}
			this.currentReader.PDFOpen(doc, false, new PDFReader.PDFReaderListener() {
				@Override
				public void OnSingleTapped(int x, int y) {
					if (mListener != null) {
						// Tap pixels are turned into page tenths of a millimetre before reaching
						// the listener.
						int[] pageCoordinates = coordinatesHelper.getPageCoordinates(x, y);
						mListener.onSingleTap(pageCoordinates[0], pageCoordinates[1]);
					}
				}
				@Override
				public void onFirstDisplay() {
					if (mListener != null && pdfFirstDisplay) {
						pdfFirstDisplay = false;
						mListener.onPageDisplayed();
					}
				}
			});
			return true;

		default:
			return false;
		}
	}

	public interface PdfListener {
		void onSingleTap(int xPos, int yPos);
		void onPageDisplayed();
	}

	/**
	 * Helper class to re-calculate the BookPage coordinates to PDF coordinates (handles page scaling)
	 * */
	private class CoordinatesHelper {
		private int docWidth10thOfMm;
		private int docHeight10thOfMm;

		private int[] pageSize;

		private Rect getRect(PageArea pageArea) {
			this.pageSize = currentReader.getPageSize();

			// Example: docWidth 2100, pageSize 1050x1485, docHeight 2970, left 1000 gives
			// 1000*1050/2100 = 500; top 2500 gives (2970-2500)/2970*1485 = 235, the flip turning
			// bottom-up into top-down.
			int pdfCoordinateLeft = (int) ((double) pageArea.left_10th_mm() * pageSize[0] / docWidth10thOfMm);
			int pdfCoordinateRight = (int) ((double) pageArea.right_10th_mm() * pageSize[0] / docWidth10thOfMm);
			int pdfCoordinateTop = (int) (((double) docHeight10thOfMm - pageArea.top_10th_mm()) / docHeight10thOfMm * pageSize[1]);
			int pdfCoordinateBottom = (int) (((double) docHeight10thOfMm - pageArea.bottom_10th_mm()) / docHeight10thOfMm * pageSize[1]);

			return new Rect(pdfCoordinateLeft, pdfCoordinateTop, pdfCoordinateRight, pdfCoordinateBottom);
		}

		private int[] getPageCoordinates(int x, int y) {
			this.pageSize = currentReader.getPageSize();
			// Reverses getRect: x 500 gives 500/1050*2100 = 1000, and y 235 gives 2970 -
			// 235/1485*2970 = 2500.
			return new int[] { (int) (x / (double) this.pageSize[0] * docWidth10thOfMm), docHeight10thOfMm - (int) (y / (double) this.pageSize[1] * docHeight10thOfMm) };
		}

	}

}

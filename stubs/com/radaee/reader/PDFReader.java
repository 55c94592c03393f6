/*
 * Stand-in for the radaee PDF SDK (com.radaee.reader.PDFReader), a closed SDK that no registry
 * serves. It hands on to Apache PDFBox: the first page of the open Document is rendered into a
 * Bitmap that fits the view and is drawn at the view's top left corner, so view coordinates are
 * page coordinates in pixels.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFReader extends View {

	public interface PDFReaderListener {
		/** A single tap at (x, y) in view coordinates. */
		void OnSingleTapped(int x, int y);

		/** The page has been drawn for the first time since PDFOpen. */
		void onFirstDisplay();
	}

	private Document doc;
	private PDFReaderListener listener;
	private boolean displayed;

	private Bitmap page;
	/** Page size in points, as shown. */
	private float pageWidthPt;
	private float pageHeightPt;

	private final List<Rect> rects = new ArrayList<Rect>();
	/** Page size in pixels the rects were given for; they are scaled if the page size changes. */
	private int[] rectsPageSize;

	private final Paint fillPaint = new Paint();
	private final Paint strokePaint = new Paint();
	private final GestureDetector gestures;

	public PDFReader(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		fillPaint.setColor(0x50FFD600);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setColor(0xFFE0A000);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null && doc != null) {
					listener.OnSingleTapped((int) e.getX(), (int) e.getY());
				}
				return true;
			}
		});
	}

	/**
	 * Shows the first page of the open document. The reader closes the document in PDFClose. The
	 * flag is part of the SDK's call; the stand-in shows the single page of a page file, so it has
	 * no effect here.
	 */
	public void PDFOpen(Document doc, boolean flag, PDFReaderListener listener) {
		this.doc = doc;
		this.listener = listener;
		this.pageWidthPt = doc.GetPageWidth(0);
		this.pageHeightPt = doc.GetPageHeight(0);
		this.displayed = false;
		this.page = null;
		this.rects.clear();
		requestLayout();
		invalidate();
	}

	/** Closes the shown document and clears the page. */
	public void PDFClose() {
		if (doc != null) {
			doc.Close();
			doc = null;
		}
		page = null;
		rects.clear();
		listener = null;
		invalidate();
	}

	/** Width and height in pixels of the page as shown in this view. */
	public int[] getPageSize() {
		if (doc == null || getWidth() == 0 || getHeight() == 0) {
			return new int[] { Math.round(pageWidthPt), Math.round(pageHeightPt) };
		}
		float scale = getScale();
		return new int[] { (int) (pageWidthPt * scale), (int) (pageHeightPt * scale) };
	}

	/** Highlights the rectangles, given in page pixels (see getPageSize), until removeRects. */
	public void drawRects(List<Rect> rects) {
		this.rects.clear();
		this.rects.addAll(rects);
		this.rectsPageSize = getPageSize();
		invalidate();
	}

	public void removeRects() {
		rects.clear();
		invalidate();
	}

	/**
	 * The part of the shown page inside the rectangle (page pixels), or null when it lies outside
	 * the page or no page is open.
	 */
	public Bitmap getBitmapForRect(Rect rect) {
		if (!ensureRendered()) {
			return null;
		}
		Rect r = new Rect(rect);
		r.sort();
		if (!r.intersect(0, 0, page.getWidth(), page.getHeight()) || r.isEmpty()) {
			return null;
		}
		return Bitmap.createBitmap(page, r.left, r.top, r.width(), r.height());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!ensureRendered()) {
			return;
		}
		canvas.drawBitmap(page, 0, 0, null);
		if (!rects.isEmpty()) {
			int[] size = getPageSize();
			float sx = size[0] / (float) rectsPageSize[0];
			float sy = size[1] / (float) rectsPageSize[1];
			for (Rect r : rects) {
				canvas.drawRect(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy, fillPaint);
				canvas.drawRect(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy, strokePaint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The page shows once it is rendered for the laid out view.
		if (!displayed && listener != null && ensureRendered()) {
			displayed = true;
			final PDFReaderListener shown = listener;
			// Reported after this pass, so the listener may change the view again.
			post(new Runnable() {
				@Override
				public void run() {
					if (shown == listener) {
						shown.onFirstDisplay();
					}
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		page = null;
	}

	/** Pixels per point that fit the page into the view. */
	private float getScale() {
		return Math.min(getWidth() / pageWidthPt, getHeight() / pageHeightPt);
	}

	/** Renders the page with PDFBox for the current view size; false if there is nothing to show. */
	private boolean ensureRendered() {
		if (doc == null || doc.getPDDocument() == null || getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		if (page != null) {
			return true;
		}
		try {
			BufferedImage image = new PDFRenderer(doc.getPDDocument()).renderImage(0, getScale());
			int w = image.getWidth();
			int h = image.getHeight();
			int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
			page = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

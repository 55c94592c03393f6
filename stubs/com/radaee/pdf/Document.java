/*
 * Stand-in for the radaee PDF SDK (com.radaee.pdf.Document), a closed SDK that no registry serves.
 * It hands on to Apache PDFBox, which opens the file with its password and measures its pages.
 */
package com.radaee.pdf;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {

	/** The password is missing or wrong. */
	public static final int ERR_PASSWORD = -1;
	/** The file is damaged or no PDF. */
	public static final int ERR_DAMAGED = -3;
	/** The file can't be read. */
	public static final int ERR_ACCESS = -10;

	private PDDocument doc;

	/**
	 * Opens the PDF file. Returns 0 on success, else ERR_PASSWORD, ERR_DAMAGED or ERR_ACCESS.
	 */
	public int Open(String path, String password) {
		Close();
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			return ERR_ACCESS;
		}
		PDDocument opened;
		try {
			opened = PDDocument.load(file, password == null ? "" : password, MemoryUsageSetting.setupMainMemoryOnly());
		} catch (InvalidPasswordException e) {
			return ERR_PASSWORD;
		} catch (IOException e) {
			return ERR_DAMAGED;
		}
		if (opened.getNumberOfPages() == 0) {
			closeQuietly(opened);
			return ERR_DAMAGED;
		}
		doc = opened;
		return 0;
	}

	/** Closes the file; a document that was never opened is left as it is. */
	public void Close() {
		if (doc != null) {
			closeQuietly(doc);
			doc = null;
		}
	}

	/** Width of the page as shown (rotation applied), in points (1/72 inch). */
	public float GetPageWidth(int pageno) {
		return shownSize(pageno)[0];
	}

	/** Height of the page as shown (rotation applied), in points (1/72 inch). */
	public float GetPageHeight(int pageno) {
		return shownSize(pageno)[1];
	}

	/**
	 * Names the cache file. PDFBox keeps the parsed document in memory, so nothing is written
	 * there; returns whether the file's folder exists.
	 */
	public boolean SetCache(String path) {
		File parent = new File(path).getParentFile();
		return parent != null && parent.isDirectory();
	}

	/** The PDFBox document, or null when none is open. Used by the reader. */
	public PDDocument getPDDocument() {
		return doc;
	}

	private float[] shownSize(int pageno) {
		PDPage page = doc.getPage(pageno);
		PDRectangle box = page.getCropBox();
		if (page.getRotation() % 180 != 0) {
			return new float[] { box.getHeight(), box.getWidth() };
		}
		return new float[] { box.getWidth(), box.getHeight() };
	}

	private static void closeQuietly(PDDocument d) {
		try {
			d.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}
}

/*
 * Builds an overlay panel of action buttons for one entry of a book, styled by the book's type.
 * init inflates the layout, finds the buttons and wires each one to a single DetailPanelListener
 * callback. updateLayout then sets the title, stores the type, colours every button from it, and
 * disables or hides the actions the entry doesn't support. Tapping the surrounding click view
 * hides the panel and reports a cancel.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.utils.StringHelper;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.LibraryBook;

public class DetailPanel extends RelativeLayout {

	/**
	 * Callbacks fired by the panel's buttons. Each call is skipped while no listener is set.
	 */
	public interface DetailPanelListener {
		void onCanceled();
		void onFreeCall();
		void onAddToContact();
		void onShare();
		void onShowDetail();
		void onShowMap();
		void onShowVideo();
		void onAddNote();
	}

	private TextView hintText;
	private Button freeCallButton;
	private Button videoButton;
	private Button mapButton;
	private Button detailViewButton;
	private Button titleButton;
	private DetailPanelListener listener;
	private BookType bookType;
	private Button notesButton;
	private Button saveContactButton;
	private Button shareButton;

	public DetailPanel(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Only this constructor applies an entry. The type-based styling needs bookType, and
	 * updateLayout is what sets it.
	 */
	public DetailPanel(Context context, Entry entry, LibraryBook libraryBook) {
		super(context);
		init(context);
		updateLayout(entry, libraryBook.getType());
	}

	public void setDetailPanelListener(DetailPanelListener listener) {
		this.listener = listener;
	}

	private void updateLayout(Entry entry, BookType type) {
		titleButton.setText(entry.name());
		// Must be stored before setButtonsType and disableButton run, because both read it to pick
		// colours and backgrounds.
		bookType = type;
		setButtonsType();
		hintText.setVisibility(View.VISIBLE);
		// The free call action is disabled for every entry. Map needs a non-empty address and
		// video needs the PLAY_VIDEO action type.
		disableButton(freeCallButton);
		if (!StringHelper.hasText(entry.address()))
			disableButton(mapButton);

		if (entry.actionType() != Entry.ActionType.PLAY_VIDEO)
			disableButton(videoButton);

		// sharing is offered only for sharable entries
		if (!entry.isSharable())
			shareButton.setVisibility(View.GONE);
	}

	private void setButtonsType() {
		setButtonType(videoButton);
		setButtonType(notesButton);
		setButtonType(mapButton);
		setButtonType(detailViewButton);
		setButtonType(shareButton);
		setButtonType(freeCallButton);
		setButtonType(saveContactButton);
	}

	private void setButtonType(Button button) {
		button.setBackgroundResource(getButtonBg());
		button.setTextColor(getButtonTextColor());
	}

	/**
	 * White for the TB and OE type families, black for the GS family. Any other type keeps white.
	 */
	private int getButtonTextColor() {
		int color = Color.WHITE;
		switch (bookType) {
		case TB:
		case POD_TB:
		case OE:
		case POD_OE:
		case POD_ML:
		case POD_MCD:break;
		case GS:
		case GSR:
		case POD_GS:color = Color.BLACK;break;
		}
		return color;
	}

	private void init(Context context) {
		View.inflate(context, R.layout.view_detail_panel, this); 
		notesButton = (Button)findViewById(R.id.detail_panel_notes);
		titleButton = (Button)findViewById(R.id.detail_panel_title);
		videoButton = (Button)findViewById(R.id.detail_panel_video);
		freeCallButton = (Button)findViewById(R.id.detail_panel_free_call);
		saveContactButton = (Button)findViewById(R.id.detail_panel_save_contact);
		shareButton = (Button)findViewById(R.id.detail_panel_share);
		detailViewButton = (Button)findViewById(R.id.detail_panel_detail_view);
		mapButton = (Button)findViewById(R.id.detail_panel_map);
		hintText = (TextView)findViewById(R.id.detail_panel_hint);

		findViewById(R.id.detail_panel_click_view)
			.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setVisibility(View.GONE);
					if (listener != null)
						listener.onCanceled();
				}
			});

		// Setting even a null listener makes the area clickable, so taps inside it are consumed
		// and don't fall through to views beneath it.
		findViewById(R.id.detail_panel_click_area)
			.setOnClickListener(null);


		notesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAddNote();
				}
			}
		});

		videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShowVideo();
				}
			}
		});

		saveContactButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAddToContact();
				}
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShare();
				}
			}
		});

		detailViewButton
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShowDetail();
				}
			}
		});

		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShowMap();
				}
			}
		});

	}

	/**
	 * Marks the button by appending an asterisk to its label and blocks its clicks. Each call adds
	 * another asterisk.
	 */
	private void disableButton(Button button) {
		button.setBackgroundResource(getDisableBg());
		button.setText(button.getText().toString() + "*");
		button.setEnabled(false);
	}

	private int getDisableBg() {
		int bg = 0;

		switch (bookType) {
		case TB:
		case POD_TB:bg = R.drawable.gradient_tb_button;break;
		case OE:
		case POD_OE:
		case POD_ML:
		case POD_MCD:bg = R.drawable.gradient_oetb_button;break;
		case GS:
		case GSR:
		case POD_GS:bg = R.drawable.gradient_gs_button;break;
		}
		return bg;
	}

	/**
	 * Uses the same family grouping as getButtonTextColor: the TB, OE and GS families each get
	 * their own gradient, and unmatched types yield 0.
	 */
	private int getButtonBg() {
		int bg = 0;
		switch (bookType) {
		case TB:
		case POD_TB:bg = R.drawable.gradient_tb_button;break;
		case OE:
		case POD_OE:
		case POD_ML:
		case POD_MCD:bg = R.drawable.gradient_oetb_button;break;
		case GS:
		case GSR:
		case POD_GS:bg = R.drawable.gradient_gs_button;break;
		}
		return bg;
	}

}

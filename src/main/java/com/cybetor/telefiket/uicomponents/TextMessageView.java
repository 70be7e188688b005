package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.widget.TextView;

import com.cybetor.telefiket.model.TextMedia;

/**
 * The text of a text message, shown in a speech bubble.
 */
public class TextMessageView extends TextView {

	public TextMessageView(Context context) {
		super(context);
		setTextAppearance(context, android.R.style.TextAppearance_Medium);
	}

	public void setMedia(TextMedia media) {
		setText(media.getText());
	}
}

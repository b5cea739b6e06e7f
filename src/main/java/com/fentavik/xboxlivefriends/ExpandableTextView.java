package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ExpandableTextView extends TextView {
	/* The TextView original text */
	private CharSequence originalText;
	/* The TextView trimmed text */
	private CharSequence trimmedText;
	/* The TextView expanded state */
	private boolean expanded = true;
	/* The TextView trim length */
	private int trimLength;

	private BufferType bufferType;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// load the styled attributes and set their properties
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		// Index 0 is the styleable's first attribute; 31 is used when it is unset.
		trimLength = attributes.getInt(0, 31);
		attributes.recycle();

		// add listener for clicks
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle the expanded state
				expanded = !expanded;

				// update the expanded text
				updateText();

				// keep the focus on the TextView
				ExpandableTextView.this.requestFocusFromTouch();
			}
		});
	}

	/* This alters the text to display the modified trimmed text or the full original text depending on the current state */
	private void updateText()
	{
		// set the text with the correct buffer type
		super.setText(getDisplayableText(), bufferType);
	}

	/*  Returns the text that should be displayed based on the current state */
	private CharSequence getDisplayableText()
	{
		// expanded being true shows the trimmed text, and it starts true, so the placeholder
		// appears first.
		return expanded ? trimmedText : originalText;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		originalText = text;
		trimmedText = makeTrimmedText(text);
		// Kept so that click toggles reapply the same buffer type.
		bufferType = type;

		// set the text with the updated text
		updateText();
	}

	private CharSequence makeTrimmedText(CharSequence spannableText) {
		// Always the same placeholder, whatever the text or trim length.
		return "(Press here to see more)";
	}

	public CharSequence getOriginalText() {
		return originalText;
	}

	/* Sets the trim length and rebuilds the trimmed text */
	public void setTrimLength(int trimLength) {
		this.trimLength = trimLength;
		// trimLength does not affect the rebuilt text; only the display is refreshed.
		trimmedText = makeTrimmedText(originalText);

		// update the TextView text
		updateText();
	}

	/* Returns the trim length */
	public int getTrimLength() {
		return trimLength;
	}
}

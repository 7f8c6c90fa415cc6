/*
 * Base FrameLayout for a cell that shows one ClientItem. Both constructors store the item before
 * calling initLayout, so a subclass can read item there. Because initLayout runs inside this
 * constructor, it runs before the subclass's own field initializers.
 */
package com.seldaro.ddl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.seldaro.ddl.data.ClientItem;

/**
 * Base of the Workspace's screens. The item is set before initLayout builds the cell's views.
 */
public abstract class ACellLayout extends FrameLayout {
	protected ClientItem item;

	public ACellLayout(Context context, ClientItem item) {
		this(context, null, item);
	}

	public ACellLayout(Context context, AttributeSet attrs, ClientItem item) {
		super(context, attrs);
		this.item = item;
		initLayout();
	}

	protected abstract void initLayout();
}

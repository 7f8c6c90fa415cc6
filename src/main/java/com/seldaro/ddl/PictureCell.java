/*
 * Passes its context, attributes and ClientItem straight to ACellLayout and leaves the initLayout
 * hook empty, adding no layout of its own.
 */
package com.seldaro.ddl;

import android.content.Context;
import android.util.AttributeSet;

import com.seldaro.ddl.data.ClientItem;

public class PictureCell extends ACellLayout {

	public PictureCell(Context context, ClientItem item) {
		super(context, item);
	}
	
	public PictureCell(Context context, AttributeSet attrs, ClientItem item) {
		super(context, attrs, item);
	}

	@Override
	protected void initLayout() {
		
	}
	
}

/*
 * A cell built on ACellLayout from a ClientItem; its initLayout adds nothing of its own.
 */
package com.seldaro.ddl;

import android.content.Context;

import com.seldaro.ddl.data.ClientItem;

public class VideoCell extends ACellLayout {

	public VideoCell(Context context, ClientItem item) {
		super(context, item);
	}

	@Override
	protected void initLayout() {

	}

}

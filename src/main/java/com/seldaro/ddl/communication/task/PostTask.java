/*
 * Sends the message's params as a form POST to its URL on a pool thread and discards the reply
 * string.
 */
package com.seldaro.ddl.communication.task;

import com.seldaro.ddl.communication.HttpClientExecutor;
import com.seldaro.ddl.communication.RestMsg;

public class PostTask extends Task {

	public PostTask(RestMsg msg) {
		super(msg);
	}

	@Override
	public void run() {
		if (msg == null) {
			return;
		}

		HttpClientExecutor.getInstance().executePost(msg.getUrl(),
				msg.getParams());

	}
}

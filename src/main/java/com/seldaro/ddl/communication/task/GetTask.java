/*
 * Fetches a RestMsg's URL on a pool thread and delivers the outcome to the handler of
 * MainActivity.sMainActivity. The bytes come from HttpClientExecutor.executeGet with the message's
 * action. A thrown HttpExecutorException becomes an error message, while a null reply or a missing
 * handler is only logged. Image replies are passed on as they arrive; other replies are decoded
 * into the DDLProtocol held as the message's protocol control before being sent.
 */
package com.seldaro.ddl.communication.task;

import android.os.Handler;
import android.os.Message;

import com.seldaro.ddl.MainActivity;
import com.seldaro.ddl.common.Base64Coder;
import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.common.Util;
import com.seldaro.ddl.communication.HttpClientExecutor;
import com.seldaro.ddl.communication.RestMsg;
import com.seldaro.ddl.protocol.DDLProtocol;

/**
 * Results go to the UI handler: MSG_GET_IMAGE_SUCC carries image bytes plus "Name" for action 1000,
 * MSG_SC_SUCC the decoded protocol otherwise, and MSG_SC_ERROR the protocol control on failure.
 */
public class GetTask extends Task {

	public GetTask(RestMsg msg) {
		super(msg);
	}

	@Override
	public void run() {
		if (msg == null) {
			return;
		}

		byte[] byteArrayResponse = null;
		try {
			 // Action 1000 selects the pooled client inside executeGet, and the same value picks
			 // the image branch below.
			 byteArrayResponse = HttpClientExecutor.getInstance().executeGet(msg.getUrl(), msg.getAction());
			 if (byteArrayResponse == null) {
				 Tools.debug("byteArrayResponse is null");
			 } else {
				 Tools.debug("byteArrayResponse.lenght:" + byteArrayResponse.length);
			 }
		} catch (HttpClientExecutor.HttpExecutorException e) {
			Tools.debug("get repsonse exception");
			// The response stays null after this, so run falls through to the final else and only
			// logs.
			sendHttpError(msg.getProtocolControl());
		}

		if (byteArrayResponse != null) {

			Handler uiHandle = null;
			if (MainActivity.sMainActivity != null) {
				uiHandle = MainActivity.sMainActivity.mHandle;
			}
			
			if (uiHandle == null) {
				Tools.debug("uiHandle is null");
			} else {
				if (msg.getAction() == 1000) {
					try {
						String fileName = Util.getPicNameByUrlPath(msg.getUrl());
						
						// send image data to handler
						Message msg = uiHandle.obtainMessage(MainActivity.MSG_GET_IMAGE_SUCC, byteArrayResponse);
						// Here msg names the android Message, which shadows the task's RestMsg
						// field for the rest of this block.
						msg.getData().putString("Name", fileName);
						msg.sendToTarget();
						
					} catch (Exception e) {
						
						Tools.debug("get image exception, " + e.toString());
						e.printStackTrace();
					} 
				} else {
					try {
						// Non-image bodies are GBK text holding Base64; if decoding fails, MSG_SC_ERROR
						// is sent and the task stops.
						String rs = new String(byteArrayResponse, "GBK");
						byteArrayResponse = Base64Coder.decode(rs);
						
					} catch (Exception e) {
						Tools.debug("convert byte to GBK exception, " + e.toString());
						sendHttpError(msg.getProtocolControl());
						return;
					}

					// Without a DDLProtocol as the protocol control, the decoded bytes are dropped
					// and no message is sent.
					if (uiHandle != null && msg.getProtocolControl() instanceof DDLProtocol) {
						Object p = msg.getProtocolControl();
						try {
							if (p != null && p instanceof DDLProtocol) {
								 DDLProtocol ddl = (DDLProtocol) p;
								 
								 // Decode fills ddl.server in place, and that same object is sent,
								 // so the handler reads the decoded fields from it.
								 ddl.server.Decode(byteArrayResponse, byteArrayResponse.length, 0);
	
								 // send ddl data to handler
								 Message msg = uiHandle
									.obtainMessage(MainActivity.MSG_SC_SUCC,
											ddl);
								 msg.sendToTarget();
							} else {
								Tools.debug("p is invalide ");
							}
							
						} catch (Exception e) {
							Tools.debug("send message to handler exception. " + e.toString());
							e.printStackTrace();

							// Decode or send failures report the same protocol object through
							// MSG_SC_ERROR.
							sendHttpError(p);
						}
					}
				}
			}
		} else {
			Tools.debug("byteArrayResponse is null");
		}
	}

	/**
	 * When there is no main activity or handler, the error is dropped silently.
	 */
	private void sendHttpError(Object protocol) {
		Handler uiHandle = null;
		if (MainActivity.sMainActivity != null) {
			uiHandle = MainActivity.sMainActivity.mHandle;
		}
		
		if (uiHandle != null) {
			Message msg = uiHandle.obtainMessage(MainActivity.MSG_SC_ERROR, protocol);
			msg.sendToTarget();
		}
	}
}

/*
 * Builds and queues every client request to the server. Each method fills a fresh DDLProtocol with
 * one command and its fields, encodes it into a fixed-size byte buffer and Base64 encodes the used
 * bytes. It appends that text as the data query parameter of RestClient.DDL_URL and queues a GET
 * task with RestClient. The user id and time settings come from BBGOSettings through the static
 * MainActivity.sMainActivity, so that activity must exist before any method here is called. Image
 * fetches skip the protocol and queue the given URL directly.
 */
package com.seldaro.ddl.protocol;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.seldaro.ddl.MainActivity;
import com.seldaro.ddl.common.Base64Coder;
import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.communication.RestClient;
import com.seldaro.ddl.communication.RestMsg;
import com.seldaro.ddl.data.BBGOSettings;

public class SendMessageHandle {
	/**
	 * Asks for the package with this id, sending along the stored maximum time setting.
	 */
	public void requestPackage(int id) {
		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.Download;
		p.client.csDownload.Id = id;
		p.client.csDownload.Time = BBGOSettings.getMaxTimeSetting(MainActivity.sMainActivity);

		Tools.debug("requestPackage. id:" + id + ",time:" + p.client.csDownload.Time);

		int leftsize = 500;
        byte[] buffer = new byte[leftsize];
        // Encode gets the buffer, the room left in it and start offset 0; only the len bytes it
        // reports are passed to Base64, so unused buffer bytes never reach the URL.
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        // The command and the filled protocol object travel with the URL in the RestMsg handed to
        // the queue.
        RestMsg restMsg = new RestMsg(DDLProtocol.command.Download,
				getFullUri(reqStr), null, p);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	public void login() {
		String phoneNum = MainActivity.getPhoneNum();
		String imei = MainActivity.getIMEINum();
		int version = 0;
		
		// If the package lookup throws, the exception is ignored and version stays 0, so the login
		// request is still sent.
		try {
			PackageInfo pi = MainActivity.sMainActivity.getPackageManager().getPackageInfo(MainActivity.sMainActivity.getPackageName(), 0);
			version = pi.versionCode;
		} catch (Exception e){ }

		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.Login;
		p.client.csLogin.Id = BBGOSettings.getUserId(MainActivity.sMainActivity);
		p.client.csLogin.Mobile = phoneNum;
		p.client.csLogin.IMEI = imei;
		p.client.csLogin.MoblieType = Build.MODEL;
		// The cast keeps only the low 8 bits of the version code, so a versionCode of 300 is sent
		// as 44.
		p.client.csLogin.Version = (byte) version;
		
		Tools.debug("send login request.id:" + p.client.csLogin.Id
				+ ",version:" + p.client.csLogin.Version
				+ ",IMEI:" + p.client.csLogin.IMEI
				+ ",phone:" + p.client.csLogin.Mobile
				+ ",MoblieType:" + p.client.csLogin.MoblieType);

        // Login gets a 1000-byte buffer, twice that of the shorter requests, because its phone
        // number, IMEI and model strings are encoded into it.
        int leftsize = 1000;
        byte[] buffer = new byte[leftsize];
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        RestMsg restMsg = new RestMsg(DDLProtocol.command.Login,
				getFullUri(reqStr), null, p);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	/**
	 * Sends only the command, with no other fields set.
	 */
	public void requestOnlineNum() {
		Tools.debug("requestOnlineNum.");

		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.GetOnlineNum;
		
        int leftsize = 500;
        byte[] buffer = new byte[leftsize];
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        RestMsg restMsg = new RestMsg(DDLProtocol.command.GetOnlineNum,
				getFullUri(reqStr), null, p);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	public void markItem(int itemId, boolean isUp) {
		Tools.debug("markItem. itemId:" + itemId + ",isUp:" + isUp);

		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.MarkItem;
		p.client.csMarkItem.ItemId = itemId;
		// Action 1 marks the item up; any other call sends 2.
		p.client.csMarkItem.Action = isUp ? (byte) 1 : (byte) 2;
		p.client.csMarkItem.Id = BBGOSettings.getUserId(MainActivity.sMainActivity);
		
        int leftsize = 500;
        byte[] buffer = new byte[leftsize];
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        RestMsg restMsg = new RestMsg(DDLProtocol.command.MarkItem,
				getFullUri(reqStr), null, p);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	public void markGroup(int groupId, int starNum) {
		Tools.debug("markGroup. groupId:" + groupId + ",starNum:" + starNum);

		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.MarkGroup;
		// Stars are sent scaled by ten as a short, so 4 stars becomes 40.
		p.client.csMarkGroup.MarkStarNum = (short) (starNum * 10);
		p.client.csMarkGroup.GroupId = groupId;
		p.client.csMarkGroup.Id = BBGOSettings.getUserId(MainActivity.sMainActivity);
		
        int leftsize = 500;
        byte[] buffer = new byte[leftsize];
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        RestMsg restMsg = new RestMsg(DDLProtocol.command.MarkGroup,
        		getFullUri(reqStr), null, p);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	public void logout() {
		Tools.debug("logout. ");
		
		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.Logout;
		p.client.csLogout.Id = BBGOSettings.getUserId(MainActivity.sMainActivity);
		
        int leftsize = 500;
        byte[] buffer = new byte[leftsize];
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        RestMsg restMsg = new RestMsg(DDLProtocol.command.Logout,
				getFullUri(reqStr), null, p);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	/**
	 * Feedback uses the largest buffer, 2048 bytes, because the free-text opinion and QQ strings
	 * are encoded into it.
	 */
	public void sendFeed(String content, String qq) {
		Tools.debug("sendFeed. content:" + content + ",qq:" + qq);

		DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.Feedback;
		p.client.csFeedback.Id = BBGOSettings.getUserId(MainActivity.sMainActivity);
		p.client.csFeedback.Opinion = content;
		p.client.csFeedback.QQ = qq;
		
        int leftsize = 2048;
        byte[] buffer = new byte[leftsize];
        int len = p.client.Encode(buffer, leftsize, 0);
        
        char[] req = Base64Coder.encode(buffer, len);
        String reqStr = new String(req);
        
        RestMsg restMsg = new RestMsg(DDLProtocol.command.Feedback, getFullUri(reqStr), null, p);

		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}
	
	public void getImageByUrl(String url) {
		Tools.debug("getImageByUrl, url:" + url);
		// A null or empty URL is logged and dropped without queuing a task.
		if (url == null || url.length() <= 0) {
			Tools.debug("url is empty!");
			return;
		}
		
		// The literal command code 1000 is used instead of a DDLProtocol command, no protocol
		// object is attached, and the URL is queued as given rather than built by getFullUri.
		RestMsg restMsg = new RestMsg(1000, url, null, null);
		RestClient.addTask(RestClient.TaskMehod.GET, restMsg);
	}

	/**
	 * Every protocol request goes to the same DDL_URL endpoint; requests differ only in the
	 * encoded data parameter.
	 */
	private String getFullUri(String data) {
		return (RestClient.DDL_URL + "?data=" + data);
	}
}

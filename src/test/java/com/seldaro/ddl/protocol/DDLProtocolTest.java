/*
 * Round-trips every DDLProtocol request and reply. Each message is encoded into a buffer, its
 * 4-byte length prefix is checked against the bytes written, and a fresh object decodes it back
 * for a field-by-field comparison. Further tests check that too small a buffer, truncated input
 * and length prefixes past the end all throw DDLProtocol_Invalid, and that one-byte string lengths
 * read as unsigned and clip at 255.
 */
package com.seldaro.ddl.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class DDLProtocolTest {

	private static DDLProtocol request(DDLProtocol p) {
		final byte[] buf = new byte[2048];
		// Encode returns the number of bytes written. The first 4 bytes hold that same total in
		// network order, and Decode must consume exactly that many.
		final int len = p.client.Encode(buf, buf.length, 0);
		assertEquals(len, DDLProtocol.n2h_32(buf, 0));
		final DDLProtocol back = new DDLProtocol();
		assertEquals(len, back.client.Decode(buf, len, 0));
		assertEquals(p.client.Cmd, back.client.Cmd);
		return back;
	}

	private static DDLProtocol reply(DDLProtocol p) {
		final byte[] buf = new byte[2048];
		final int len = p.server.Encode(buf, buf.length, 0);
		assertEquals(len, DDLProtocol.n2h_32(buf, 0));
		final DDLProtocol back = new DDLProtocol();
		assertEquals(len, back.server.Decode(buf, len, 0));
		assertEquals(p.server.Cmd, back.server.Cmd);
		// Replies also carry ret, which must survive the round trip.
		assertEquals(p.server.ret, back.server.ret);
		return back;
	}

	private static DDLProtocol command(int cmd) {
		final DDLProtocol p = new DDLProtocol();
		// Both directions get the command, so one object can serve to test either a request or a
		// reply.
		p.client.Cmd = (short) cmd;
		p.server.Cmd = (short) cmd;
		return p;
	}

	@Test
	public void everyRequestDecodesToTheSameFields() {
		DDLProtocol p = command(DDLProtocol.command.Login);
		p.client.csLogin.Id = 12;
		p.client.csLogin.Mobile = "13800000000";
		// An empty string and a non-ASCII model name must both come back exactly as they went in.
		p.client.csLogin.IMEI = "";
		p.client.csLogin.MoblieType = "Pixel 中文";
		p.client.csLogin.Version = 3;
		DDLProtocol b = request(p);
		assertEquals(12, b.client.csLogin.Id);
		assertEquals("13800000000", b.client.csLogin.Mobile);
		assertEquals("", b.client.csLogin.IMEI);
		assertEquals("Pixel 中文", b.client.csLogin.MoblieType);
		assertEquals(3, b.client.csLogin.Version);

		p = command(DDLProtocol.command.Download);
		p.client.csDownload.Id = 5;
		p.client.csDownload.Time = 4;
		b = request(p);
		assertEquals(5, b.client.csDownload.Id);
		assertEquals(4, b.client.csDownload.Time);

		p = command(DDLProtocol.command.GetOnlineNum);
		p.client.csGetOnlineNum.Id = 9;
		assertEquals(9, request(p).client.csGetOnlineNum.Id);

		p = command(DDLProtocol.command.MarkItem);
		p.client.csMarkItem.Id = 1;
		p.client.csMarkItem.ItemId = 101;
		p.client.csMarkItem.Action = 2;
		b = request(p);
		assertEquals(1, b.client.csMarkItem.Id);
		assertEquals(101, b.client.csMarkItem.ItemId);
		assertEquals(2, b.client.csMarkItem.Action);

		p = command(DDLProtocol.command.MarkGroup);
		p.client.csMarkGroup.Id = 1;
		p.client.csMarkGroup.GroupId = 77;
		p.client.csMarkGroup.MarkStarNum = 40;
		b = request(p);
		assertEquals(77, b.client.csMarkGroup.GroupId);
		assertEquals(40, b.client.csMarkGroup.MarkStarNum);

		p = command(DDLProtocol.command.Logout);
		p.client.csLogout.Id = 8;
		assertEquals(8, request(p).client.csLogout.Id);

		p = command(DDLProtocol.command.Feedback);
		p.client.csFeedback.Id = 2;
		p.client.csFeedback.QQ = "12345";
		p.client.csFeedback.Opinion = "good";
		b = request(p);
		assertEquals(2, b.client.csFeedback.Id);
		assertEquals("12345", b.client.csFeedback.QQ);
		assertEquals("good", b.client.csFeedback.Opinion);
	}

	@Test
	public void everyReplyDecodesToTheSameFields() {
		DDLProtocol p = command(DDLProtocol.command.Login);
		p.server.scLogin.Id = 1001;
		p.server.scLogin.Result = 2;
		p.server.scLogin.URL = "http://127.0.0.1/new.apk";
		DDLProtocol b = reply(p);
		assertEquals(1001, b.server.scLogin.Id);
		assertEquals(2, b.server.scLogin.Result);
		assertEquals("http://127.0.0.1/new.apk", b.server.scLogin.URL);

		p = command(DDLProtocol.command.Download);
		p.server.scDownload.Content.GroupId = 3;
		p.server.scDownload.Content.StarNum = 45;
		p.server.scDownload.Content.DefaultPlayTime = 50;
		for (int i = 0; i < 2; i++) {
			DDLProtocol.Item item = new DDLProtocol.Item();
			item.ItemId = 100 + i;
			item.StarNum = (short) (30 + i);
			item.Title = "T" + i;
			item.Text = "text " + i;
			item.Pic = i == 0 ? "http://127.0.0.1/pic/a.png" : "";
			item.Veido = "";
			item.DefaultPlayTime = 20 + i;
			p.server.scDownload.Content.Items.add(item);
		}
		b = reply(p);
		DDLProtocol.Group g = b.server.scDownload.Content;
		assertEquals(3, g.GroupId);
		assertEquals(45, g.StarNum);
		assertEquals(50, g.DefaultPlayTime);
		assertEquals(2, g.Items.size());
		DDLProtocol.Item second = (DDLProtocol.Item) g.Items.get(1);
		assertEquals(101, second.ItemId);
		assertEquals(31, second.StarNum);
		assertEquals("T1", second.Title);
		assertEquals("text 1", second.Text);
		assertEquals("", second.Pic);
		assertEquals(21, second.DefaultPlayTime);
		assertEquals("http://127.0.0.1/pic/a.png", ((DDLProtocol.Item) g.Items.get(0)).Pic);

		p = command(DDLProtocol.command.GetOnlineNum);
		p.server.scGetOnlineNum.OnlineNum = 42;
		assertEquals(42, reply(p).server.scGetOnlineNum.OnlineNum);

		p = command(DDLProtocol.command.MarkItem);
		p.server.scMarkItem.Id = 1;
		p.server.scMarkItem.StarNum = 36;
		assertEquals(36, reply(p).server.scMarkItem.StarNum);

		p = command(DDLProtocol.command.MarkGroup);
		p.server.scMarkGroup.Id = 1;
		p.server.scMarkGroup.MarkStarNum = 30;
		assertEquals(30, reply(p).server.scMarkGroup.MarkStarNum);

		p = command(DDLProtocol.command.Logout);
		// Logout's reply has no body, so its encoding is the 10-byte header alone.
		assertEquals(10, p.server.Encode(new byte[10], 10, 0));

		p = command(DDLProtocol.command.Feedback);
		p.server.scFeedback.Result = 1;
		assertEquals(1, reply(p).server.scFeedback.Result);
	}

	@Test
	public void shortBuffersThrow() {
		final DDLProtocol p = command(DDLProtocol.command.Feedback);
		p.client.csFeedback.QQ = "12345";
		p.client.csFeedback.Opinion = "a long opinion";
		final byte[] buf = new byte[100];
		final int len = p.client.Encode(buf, buf.length, 0);
		// Encoding into one byte less than the needed space must throw rather than write a partial
		// message.
		expectInvalid(() -> p.client.Encode(new byte[100], len - 1, 0));
		// Every cut from 0 up to len-1 bytes must be rejected, never decoded as a shorter message.
		for (int cut = 0; cut < len; cut++) {
			final byte[] part = Arrays.copyOf(buf, cut);
			expectInvalid(() -> new DDLProtocol().client.Decode(part, part.length, 0));
		}
		// a length prefix longer than what is left
		expectInvalid(() -> DDLProtocol.decode_str1(new byte[] { 10, 'a', 'b' }, 3, 0));
		// All four prefix bytes set make a length that cannot fit, with no bytes left after the
		// prefix.
		expectInvalid(() -> DDLProtocol.decode_str4(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 4, 0));
		// Nine bytes are one fewer than the 10-byte reply header.
		expectInvalid(() -> new DDLProtocol().server.Decode(new byte[9], 9, 0));
	}

	@Test
	public void lengthPrefixesReadUnsigned() {
		final byte[] buf = new byte[300];
		final char[] text = new char[200];
		Arrays.fill(text, 'x');
		// The result is 1 length byte plus 200. Stored as a signed byte, 200 would read back as
		// -56, so a correct decode shows the prefix is read as unsigned.
		assertEquals(201, DDLProtocol.encode_str1(buf, new String(text), buf.length, 0));
		assertEquals(200, DDLProtocol.decode_str1(buf, buf.length, 0).s.length());
		// past what one length byte holds, the first 255 bytes go
		final char[] longer = new char[280];
		Arrays.fill(longer, 'y');
		// 280 chars clip to 255, giving 1 + 255 = 256 bytes written.
		assertEquals(256, DDLProtocol.encode_str1(buf, new String(longer), buf.length, 0));
		assertEquals(255, DDLProtocol.decode_str1(buf, buf.length, 0).s.length());
		// decode_str reads up to a zero byte and counts that terminator in len, so three letters
		// plus the terminator make 4.
		assertEquals(4, DDLProtocol.decode_str(new byte[] { 'a', 'b', 'c', 0 }, 4, 0).len);
	}

	private static void expectInvalid(Runnable r) {
		// Only DDLProtocol_Invalid passes. A normal return fails the test, and any other exception
		// propagates and fails it too.
		try {
			r.run();
			fail("no DDLProtocol_Invalid");
		} catch (DDLProtocol.DDLProtocol_Invalid expected) {
		}
	}
}

package com.seldaro.ddl.server;

import com.seldaro.ddl.protocol.DDLProtocol;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server, which can't be had here: a small HTTP server on loopback, on the
 * JDK's own HttpServer, speaking the app's protocol with the app's DDLProtocol. A request is
 * GET /?data=Base64(packc), or a POST whose form field data holds the same; the reply is the
 * Base64 text of a packs. Items come from items.txt and pictures from pics/ beside this folder,
 * and GET /pic/NAME returns a picture's bytes.
 */
public class DDLServer {
	/** A client below this version is offered an update (Result 1). */
	public volatile int latestVersion = 1;
	/** A client below this version must update (Result 2). */
	public volatile int minimumVersion = 1;
	public static final String UPDATE_URL = "/update/ddl.apk";

	private final File dir;
	private final List<DDLProtocol.Item> items = new ArrayList<DDLProtocol.Item>();
	private final Map<Integer, Integer> cursors = new HashMap<Integer, Integer>();
	private final Map<Integer, Set<Integer>> lastGroups = new HashMap<Integer, Set<Integer>>();
	private final Set<Integer> online = new HashSet<Integer>();
	private final Set<Integer> users = new HashSet<Integer>();
	/** Each group's rating, MarkStarNum by GroupId. */
	public final Map<Integer, Integer> groupMarks = new HashMap<Integer, Integer>();
	/** Each feedback as "Id|QQ|Opinion". */
	public final List<String> feedbacks = new ArrayList<String>();
	/** Every command that reached the server, in order. */
	public final List<Integer> commands = new ArrayList<Integer>();
	private int nextUserId = 1000;
	private int nextGroupId = 1;
	private HttpServer http;
	private int port;

	public DDLServer(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "items.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\\|", 6);
			DDLProtocol.Item item = new DDLProtocol.Item();
			item.ItemId = Integer.parseInt(f[0]);
			item.DefaultPlayTime = Integer.parseInt(f[1]);
			item.StarNum = Short.parseShort(f[2]);
			item.Pic = f[3].equals("-") ? "" : f[3];
			item.Title = f[4];
			item.Text = f[5];
			item.Veido = "";
			items.add(item);
		}
	}

	/** Starts on the given loopback port, 0 for a free one; returns the port. */
	public synchronized int start(int wanted) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
		http.createContext("/", this::handle);
		http.start();
		port = http.getAddress().getPort();
		return port;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	public synchronized Set<Integer> users() {
		return new HashSet<Integer>(users);
	}

	public synchronized DDLProtocol.Item item(int itemId) {
		for (DDLProtocol.Item item : items) {
			if (item.ItemId == itemId) {
				return item;
			}
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/pic/")) {
				File pic = new File(new File(dir, "pics"), path.substring(5));
				if (pic.isFile()) {
					reply(ex, 200, Files.readAllBytes(pic.toPath()));
				} else {
					reply(ex, 404, new byte[0]);
				}
				return;
			}
			String data = null;
			String query = ex.getRequestURI().getRawQuery();
			if ("POST".equals(ex.getRequestMethod())) {
				query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			}
			if (query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith("data=")) {
						data = pair.substring(5);
					}
				}
			}
			if (data == null) {
				reply(ex, 400, new byte[0]);
				return;
			}
			// a GET carries the Base64 text as it is, a form body URL-encodes it
			if ("POST".equals(ex.getRequestMethod())) {
				data = URLDecoder.decode(data, "UTF-8");
			}
			byte[] req = Base64.getDecoder().decode(data);
			DDLProtocol p = new DDLProtocol();
			p.client.Decode(req, req.length, 0);
			byte[] out = new byte[64 * 1024];
			int len;
			synchronized (this) {
				commands.add((int) p.client.Cmd);
				answer(p);
				len = p.server.Encode(out, out.length, 0);
			}
			reply(ex, 200, Base64.getEncoder().encode(java.util.Arrays.copyOf(out, len)));
		} catch (RuntimeException e) {
			reply(ex, 400, new byte[0]);
		}
	}

	private void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Fills p.server with the answer to p.client. */
	private void answer(DDLProtocol p) {
		DDLProtocol.packc c = p.client;
		DDLProtocol.packs s = p.server;
		s.Cmd = c.Cmd;
		s.ret = 0;
		switch (c.Cmd) {
		case DDLProtocol.command.Login: {
			int id = c.csLogin.Id;
			if (!users.contains(id)) {
				id = nextUserId++;
				users.add(id);
			}
			online.add(id);
			s.scLogin.Id = id;
			s.scLogin.Result = (byte) (c.csLogin.Version < minimumVersion ? 2 : c.csLogin.Version < latestVersion ? 1 : 0);
			s.scLogin.URL = s.scLogin.Result == 0 ? "" : url() + UPDATE_URL;
			break;
		}
		case DDLProtocol.command.Download:
			s.scDownload.Content = nextGroup(c.csDownload.Id, c.csDownload.Time);
			break;
		case DDLProtocol.command.GetOnlineNum:
			s.scGetOnlineNum.OnlineNum = online.size();
			break;
		case DDLProtocol.command.MarkItem: {
			DDLProtocol.Item item = item(c.csMarkItem.ItemId);
			if (item == null) {
				throw new IllegalArgumentException("no item " + c.csMarkItem.ItemId);
			}
			int star = item.StarNum + (c.csMarkItem.Action == 1 ? 1 : -1);
			item.StarNum = (short) Math.max(0, Math.min(50, star));
			s.scMarkItem.Id = c.csMarkItem.Id;
			s.scMarkItem.StarNum = item.StarNum;
			break;
		}
		case DDLProtocol.command.MarkGroup:
			groupMarks.put(c.csMarkGroup.GroupId, (int) c.csMarkGroup.MarkStarNum);
			s.scMarkGroup.Id = c.csMarkGroup.Id;
			s.scMarkGroup.MarkStarNum = c.csMarkGroup.MarkStarNum;
			break;
		case DDLProtocol.command.Logout:
			online.remove(c.csLogout.Id);
			break;
		case DDLProtocol.command.Feedback:
			feedbacks.add(c.csFeedback.Id + "|" + c.csFeedback.QQ + "|" + c.csFeedback.Opinion);
			System.out.println("feedback from " + c.csFeedback.Id + ", QQ " + c.csFeedback.QQ + ": " + c.csFeedback.Opinion);
			s.scFeedback.Result = 0;
			break;
		default:
			throw new IllegalArgumentException("unknown command " + c.Cmd);
		}
	}

	/**
	 * The user's next items in order, none of the previous group's, until their play times add
	 * up to the minutes asked for; one item at least.
	 */
	private DDLProtocol.Group nextGroup(int userId, int minutes) {
		DDLProtocol.Group group = new DDLProtocol.Group();
		group.GroupId = nextGroupId++;
		Set<Integer> previous = lastGroups.getOrDefault(userId, new HashSet<Integer>());
		Set<Integer> taken = new HashSet<Integer>();
		int cursor = cursors.getOrDefault(userId, 0);
		int total = 0;
		for (int n = 0; n < items.size(); n++, cursor++) {
			DDLProtocol.Item item = items.get(cursor % items.size());
			if (previous.contains(item.ItemId)) {
				continue;
			}
			if (!group.Items.isEmpty() && total + item.DefaultPlayTime > minutes * 60) {
				break;
			}
			DDLProtocol.Item copy = new DDLProtocol.Item();
			copy.ItemId = item.ItemId;
			copy.StarNum = item.StarNum;
			copy.Title = item.Title;
			copy.Text = item.Text;
			copy.Pic = item.Pic.isEmpty() ? "" : url() + "/pic/" + item.Pic;
			copy.Veido = "";
			copy.DefaultPlayTime = item.DefaultPlayTime;
			group.Items.add(copy);
			taken.add(item.ItemId);
			total += item.DefaultPlayTime;
			group.DefaultPlayTime = total;
		}
		cursors.put(userId, cursor % items.size());
		lastGroups.put(userId, taken);
		return group;
	}
}

/*
 * Stand-in for the game server (the GameServiceEx.asmx / GameService.asmx web service that
 * GameServerClient calls): a small HTTP server on 127.0.0.1 answering the client's POST endpoints
 * with the replies it parses. It pairs two players on a public board (same type and table size)
 * or a private one (same name), keeps each board's record, and relays aim, strokes, rack, called
 * objects, turns, chat (each message delivered once), conceding and abandoning. Everything lives
 * in memory; there are no timeouts, accounts or HTTPS.
 *
 * Start: java stubs/java/gameserver/GameServerStandIn.java [port]   (no port: any free one)
 * The client's service URIs then go to http://127.0.0.1:<port>/gsvc/GameServiceEx.asmx and
 * .../GameService.asmx (any path works; the last segment names the method).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServerStandIn
{
	static class Player
	{
		String name, version;
		long lastSeen = System.currentTimeMillis();
		boolean chatEnabled = true;
		ArrayDeque<String> inbox = new ArrayDeque<>();
	}

	static class Board
	{
		String id, type, pairKey;
		boolean pvt;
		Player[] players = new Player[2];
		int numPlayers, curPlayerID, strokeCount, strokeCompleted, cueSpin, calledObjects;
		String x = "0", y = "0", vx = "0", vy = "0", power = "0", angle = "0";
		String status = "Waiting", rack = "";
	}

	private final HttpServer server;
	private final Map<String, Board> boards = new LinkedHashMap<>();
	private final Map<String, Boolean> fbUsers = new HashMap<>();
	private int boardCount = 0;

	public GameServerStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::Handle);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int port() { return server.getAddress().getPort(); }

	public static void main(String[] args) throws IOException
	{
		GameServerStandIn s = new GameServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("Game server stand-in: http://127.0.0.1:" + s.port() + "/gsvc/GameServiceEx.asmx");
	}

	private void Handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		String reply;
		synchronized (this)
		{
			reply = Answer(path.substring(path.lastIndexOf('/') + 1), p);
		}
		// The client finds its markers only after the first character, as in the real XML reply
		byte[] body = (reply == null) ? new byte[0]
				: ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>" + reply + "</string>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	private String Answer(String method, Map<String, String> p)
	{
		Board b = boards.get(p.getOrDefault("boardID", ""));
		int pid = Int(p.get("playerID"));
		switch (method)
		{
		case "JoinEx2":
			return Join(p);
		case "GetBoardState":
			if (b == null || pid < 0 || pid >= b.numPlayers)
				return "NO_BOARD";
			b.players[pid].lastSeen = System.currentTimeMillis();
			return Record(b, pid, b.numPlayers > 1 ? b.players[pid].inbox.poll() : null);
		case "PeekAvailableBoards":
		{
			int n = 0;
			for (Board w : boards.values())
				if (!w.pvt && w.status.equals("Waiting") && w.type.equals(p.get("type")) && w != b)
					n++;
			return "[PEEK_S]" + n + "[PEEK_E]";
		}
		case "PositionAndShootStrikerEx3":
			if (b != null && pid == b.curPlayerID)
			{
				b.x = p.get("x");
				b.y = p.get("y");
				b.vx = p.get("vx");
				b.vy = p.get("vy");
				b.angle = p.get("initAngle");
				b.power = p.get("power");
				b.cueSpin = Int(p.get("cueSpin"));
				b.calledObjects = Int(p.get("calledObjs"));
				if ("true".equals(p.get("shoot")))
				{
					b.status = "StrokeStarted";
					b.strokeCount++;
					b.strokeCompleted = 0;
				}
				else if (!b.status.equals("StrokeStarted"))
					b.status = "PositioningStriker";
			}
			return "";
		case "ArrangeForOpeningShot":
			if (b != null)
				b.angle = p.get("angle");
			return "";
		case "StrokeCompleted":
			if (b != null)
				b.strokeCompleted |= 1 << Int(p.get("curPlayerID"));
			return "";
		case "SetNextPlayerEx":
			if (b != null)
			{
				b.curPlayerID = Int(p.get("nextPlayer"));
				if (b.status.equals("StrokeStarted"))
					b.status = "PositioningStriker";
			}
			return "";
		case "SetRackConfig":
			if (b != null)
				b.rack = Clean(p.get("rack"));
			return "";
		case "SetCalledObjects":
			if (b != null)
				b.calledObjects = Int(p.get("objs"));
			return "";
		case "SendChatMsg":
			if (b != null && b.numPlayers > 1 && pid >= 0 && pid < 2 && b.players[1 - pid].chatEnabled)
				b.players[1 - pid].inbox.add(Clean(p.get("msg")));
			return "";
		case "EnableChat":
			if (b != null && pid >= 0 && pid < b.numPlayers)
				b.players[pid].chatEnabled = "true".equals(p.get("enable"));
			return "";
		case "ConcedeFrame":
			if (b == null)
				return "NO_BOARD";
			b.status = "FrameConceded";
			return Record(b, pid, null);
		case "AcknowledgeConceding":
			if (b == null)
				return "NO_BOARD";
			b.curPlayerID = Int(p.get("nextPlayer"));
			b.status = "ReadyToPlay";
			b.strokeCompleted = 0;
			return Record(b, pid, null);
		case "AbandonBoard":
			if (b == null)
				return "NO_BOARD";
			b.status = (pid == -99) ? "InviteRejected" : "BoardAbandoned";
			return Record(b, Math.max(pid, 0), null);
		case "IsBoardAvailable":
			return (b != null && b.status.equals("Waiting")) ? "[B_YES]" : "[B_NO]";
		case "GetLatestVersion":
			return "[VER_S][VER_E]";
		case "GetAnnouncement":
			return "";
		case "RegisterFBUser":
			fbUsers.put(p.getOrDefault("userid", ""), "Y".equals(p.get("active")));
			return "";
		case "IsFBUserActive":
			return fbUsers.getOrDefault(p.getOrDefault("userid", ""), false) ? "[B_TRUE]" : "[B_FALSE]";
		default:
			return null;
		}
	}

	/**
	 * A private board pairs by name, a public one with the oldest waiting public board of the same
	 * type and table size; otherwise the caller opens a new board as player 0.
	 */
	private String Join(Map<String, String> p)
	{
		String id = Clean(p.getOrDefault("boardID", "")), type = Clean(p.getOrDefault("type", ""));
		String version = Clean(p.getOrDefault("version", "")).replace(":", "");
		String pairKey = type + "|" + (version.length() > 2 ? version.charAt(2) : ' ');
		Board b = null;
		if (id.length() > 0)
		{
			b = boards.get(id);
			if (b != null && (b.status.equals("BoardAbandoned") || b.status.equals("InviteRejected")))
				b = null;
			else if (b != null && !(b.numPlayers == 1 && b.status.equals("Waiting") && b.type.equals(type)))
				return "BOARD_NOT_AVAILABLE";
		}
		else
		{
			for (Board w : boards.values())
				if (!w.pvt && w.status.equals("Waiting") && w.pairKey.equals(pairKey))
				{
					b = w;
					break;
				}
		}
		Player pl = new Player();
		pl.name = Clean(p.getOrDefault("playerName", "")).replace(":", "");
		pl.version = version;
		if (b == null)
		{
			b = new Board();
			b.id = id.length() > 0 ? id : "B" + (++boardCount);
			b.pvt = id.length() > 0;
			b.type = type;
			b.pairKey = pairKey;
			b.rack = Clean(p.getOrDefault("rack", ""));
			boards.put(b.id, b);
		}
		else
			b.status = "ReadyToPlay";
		b.players[b.numPlayers] = pl;
		return Record(b, b.numPlayers++, null);
	}

	private static String Record(Board b, int pid, String chat)
	{
		StringBuilder names = new StringBuilder(), versions = new StringBuilder(), beats = new StringBuilder();
		long now = System.currentTimeMillis();
		for (int i = 0; i < b.numPlayers; i++)
		{
			String sep = (i > 0) ? "$" : "";
			names.append(sep).append(b.players[i].name);
			versions.append(i > 0 ? ":" : "").append(b.players[i].version);
			beats.append(i > 0 ? ":" : "").append((now - b.players[i].lastSeen) / 1000);
		}
		boolean allowChat = b.numPlayers > 1 && b.players[0].chatEnabled && b.players[1].chatEnabled;
		return "[BoardStart]" + String.join("~", b.id, b.type, "2", "" + b.numPlayers, "" + pid, "" + b.curPlayerID,
				b.x, b.y, b.vx, b.vy, b.power, b.angle, b.status, "" + b.strokeCount, "" + b.strokeCompleted,
				names, b.rack, "" + b.cueSpin, "" + b.calledObjects, chat == null ? "" : chat, allowChat ? "1" : "0",
				versions, beats) + "[BoardEnd]";
	}

	private static String Clean(String s)
	{
		return s == null ? "" : s.replaceAll("[~$\\[\\]]", "");
	}

	private static int Int(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}

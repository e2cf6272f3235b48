/*
 * Stand-in for the ehome host, the home's controller (a device, not rebuilt here). It listens on
 * 127.0.0.1 and speaks TCPLink's line protocol: one line a packet, the 15-character time code that
 * enCode makes, then the base64 of the packet 0xAA 0xAA, length, type, command, payload, CRC. It
 * holds the small home of home.txt beside it, answers each command from that state as
 * TCPLink.tcp_cmd_parse reads the reply, changes the state on the set commands, and pushes what the
 * host sends unasked on an operator command (a line on standard input, or operator() from a test):
 *   door open|close          door state (0x12)
 *   alarm LEVEL ZONE[,ZONE]  alarm (0x20)
 *   stopcall                 stop the call (0x38)
 *   message FOLDER NAME TEXT a message (0x65; folder 1 management room, 3 bulletin)
 *
 * Start: java -cp target/classes:target/test-classes ehomehost.EhomeHost PORT [home.txt]
 */
package ehomehost;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.linphone.ehome.network.enCode;

public class EhomeHost {
	public static class Zone {
		public int id, floor, icon, curr, status, alarm, x, y;
		public String name;
	}

	public static class Output {
		public int id, floor, icon, state, x, y;
		public String name;
	}

	public static class Scene {
		public String name = "";
		public int[] ids = new int[20], values = new int[20];
	}

	public static class Message {
		public int folder;
		public String name;
		public byte[] data;
	}

	private final File dir;
	private String account, password;
	private final List<String[]> floors = new ArrayList<>();
	public final Map<Integer, Zone> zones = new TreeMap<>();
	public final Map<Integer, Output> outputs = new TreeMap<>();
	public final Map<Integer, Scene[]> scenes = new HashMap<>();
	private final int[] masks = new int[7];
	private int irCount;
	private final List<String[]> callouts = new ArrayList<>();
	private final Map<Integer, String> cameras = new TreeMap<>();
	private final Map<Integer, Integer> zoneCameras = new TreeMap<>();
	private final Map<Integer, byte[]> plans = new TreeMap<>();
	public final List<Message> messages = new ArrayList<>();
	/** 0 armed, 1 disarmed, as TCPLink.getProtectState reads it. */
	public int protect = 1;
	public boolean doorOpen, inCall;
	public int camera, sipMode, gas = -1;
	/** The last command sent to each appliance (0x33), by "device/number". */
	public final Map<String, Integer> lastCommand = new HashMap<>();
	private ServerSocket server;
	private volatile Connection client;

	public EhomeHost(File data) throws IOException {
		dir = data.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#"))
				record(line);
		}
	}

	/** Adds or replaces part of the home: one record as home.txt writes it. */
	public void record(String line) throws IOException {
		String[] f = line.split(" ");
		switch (f[0]) {
		case "account":
			account = f[1];
			password = f[2];
			break;
		case "floor":
			floors.add(new String[] { f[1], rest(f, 2) });
			break;
		case "zone":
			Zone z = new Zone();
			z.id = num(f[1]);
			z.floor = num(f[2]);
			z.icon = num(f[3]);
			z.curr = f[4].equals("1") ? 0 : 1;
			z.status = z.curr == 0 ? 2 : 0;
			z.x = num(f[5]);
			z.y = num(f[6]);
			z.name = rest(f, 7);
			zones.put(z.id, z);
			break;
		case "output":
			Output o = new Output();
			o.id = num(f[1]);
			o.floor = num(f[2]);
			o.icon = num(f[3]);
			o.state = num(f[4]);
			o.x = num(f[5]);
			o.y = num(f[6]);
			o.name = rest(f, 7);
			outputs.put(o.id, o);
			break;
		case "scene":
			Scene s = scenesOf(num(f[1]))[num(f[2]) - 1];
			s.name = f[3];
			for (int i = 4; i < f.length; i++) {
				String[] kv = f[i].split("=");
				s.ids[i - 4] = num(kv[0]);
				s.values[i - 4] = num(kv[1]);
			}
			break;
		case "mask":
			for (int i = 0; i < masks.length; i++)
				masks[i] = num(f[i + 1]);
			break;
		case "ircount":
			irCount = num(f[1]);
			break;
		case "callout":
			callouts.add(new String[] { f[1], f[2] });
			break;
		case "camera":
			cameras.put(num(f[1]), f[2]);
			for (int i = 3; i < f.length; i++)
				zoneCameras.put(num(f[i]), num(f[1]));
			break;
		case "plan":
			plans.put(num(f[1]), Files.readAllBytes(new File(dir, f[2]).toPath()));
			break;
		case "message":
			String text = rest(f, 3);
			messages.add(message(num(f[1]), f[2], text.startsWith("@")
					? Files.readAllBytes(new File(dir, text.substring(1)).toPath())
					: text.getBytes(StandardCharsets.UTF_8)));
			break;
		default:
			throw new IOException("unknown record: " + line);
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		EhomeHost host = new EhomeHost(new File(args.length > 1 ? args[1] : "stubs/ehome-host/home.txt"));
		System.out.println("ehome host on 127.0.0.1:" + host.start(Integer.parseInt(args[0])));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!line.trim().isEmpty())
					host.operator(line);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		// Without standard input the host goes on serving.
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					client = new Connection(server.accept());
					client.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "ehome-host");
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		if (client != null)
			client.socket.close();
	}

	/** Pushes what the host sends unasked; see the top of this file. */
	public void operator(String line) throws IOException {
		String[] f = line.trim().split(" ");
		Connection c = client;
		if (c == null)
			throw new IOException("no app connected");
		switch (f[0]) {
		case "door":
			doorOpen = f[1].equals("open");
			c.reply(0x12, new byte[] { (byte) (doorOpen ? 4 : 3) });
			break;
		case "alarm":
			String[] ids = f[2].split(",");
			for (String id : ids)
				zones.get(num(id)).alarm = 1;
			c.reply(0x20, alarm(num(f[1]), ids));
			break;
		case "stopcall":
			inCall = false;
			c.reply(0x38, new byte[] { 1 });
			break;
		case "message":
			Message m = message(num(f[1]), f[2], rest(f, 3).getBytes(StandardCharsets.UTF_8));
			messages.add(m);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(m.folder);
			b.write(fixed(m.name, 20));
			b.write(m.data);
			c.reply(0x65, b.toByteArray());
			break;
		default:
			throw new IOException("unknown operator command: " + line);
		}
	}

	class Connection extends Thread {
		final Socket socket;
		private final BufferedWriter out;
		private final BlockingQueue<byte[]> fileStates = new LinkedBlockingQueue<>();

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII));
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.length() <= 15)
						continue;
					byte[] p = Base64.getDecoder().decode(line.substring(15).trim());
					if (p.length >= 6 && (p[0] & 0xFF) == 0xAA && (p[1] & 0xFF) == 0xAA)
						command(this, p);
				}
			} catch (IOException e) {
				// the app closed the link
			}
		}

		/** A reply laid out as the builders do: the length field counts the payload and 4. */
		void reply(int cmd, byte[] payload) throws IOException {
			send(1, cmd, payload, payload.length + 4);
		}

		synchronized void send(int type, int cmd, byte[] payload, int length) throws IOException {
			byte[] p = new byte[payload.length + 8];
			p[0] = p[1] = (byte) 0xAA;
			p[2] = (byte) (length >> 8);
			p[3] = (byte) length;
			p[4] = (byte) type;
			p[5] = (byte) cmd;
			System.arraycopy(payload, 0, p, 6, payload.length);
			int crc = crc(p, payload.length + 2);
			p[payload.length + 6] = (byte) (crc >> 8);
			p[payload.length + 7] = (byte) crc;
			out.write(new enCode().catchTime() + Base64.getEncoder().encodeToString(p) + "\n");
			out.flush();
		}
	}

	private void command(Connection c, byte[] p) throws IOException {
		int cmd = p[5] & 0xFF;
		int d = p.length > 6 ? p[6] : 0;
		switch (cmd) {
		case 0x10:
			boolean ok = text(p, 6, 30).equals(account) && text(p, 36, 35).equals(password);
			c.reply(0x10, new byte[] { (byte) (ok ? 2 : 3) });
			break;
		case 0x12:
			doorOpen = true;
			c.reply(0x12, new byte[] { 4 });
			break;
		case 0x13:
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(floors.size());
			for (String[] floor : floors) {
				b.write(num(floor[0]));
				b.write(fixed(floor[1], 10));
			}
			c.reply(0x13, b.toByteArray());
			break;
		case 0x15:
			c.reply(0x15, zoneList());
			break;
		case 0x51:
			c.reply(0x51, names(zones.keySet(), zones.values().stream().map(z -> z.name).toArray(String[]::new)));
			break;
		case 0x22:
			c.reply(0x22, outputList());
			break;
		case 0x52:
			c.reply(0x52, names(outputs.keySet(), outputs.values().stream().map(o -> o.name).toArray(String[]::new)));
			break;
		case 0x17:
			for (int i = 0; i < d; i++) {
				Output o = outputs.get((int) p[7 + 2 * i]);
				if (o != null)
					o.state = p[8 + 2 * i];
			}
			c.reply(0x17, new byte[] { (byte) d, p[7], p[8] });
			c.reply(0x22, outputList());
			break;
		case 0x18:
			c.reply(0x18, new byte[] { (byte) protect });
			break;
		case 0x19:
			protect = d;
			c.reply(0x19, new byte[] { (byte) protect });
			c.reply(0x18, new byte[] { (byte) protect });
			break;
		case 0x21:
			protect = 1;
			c.reply(0x21, new byte[] { 1 });
			c.reply(0x18, new byte[] { (byte) protect });
			c.reply(0x31, new byte[] { 1 });
			break;
		case 0x24:
			b = new ByteArrayOutputStream();
			b.write(d);
			for (Scene s : scenesOf(d)) {
				b.write(fixed(s.name, 10));
				for (int i = 0; i < 20; i++)
					b.write(new byte[] { (byte) s.ids[i], (byte) (s.ids[i] >> 8), (byte) s.values[i], (byte) (s.values[i] >> 8) });
			}
			c.reply(0x24, b.toByteArray());
			break;
		case 0x25:
			Scene[] floorScenes = scenesOf(d);
			for (int x = 0; x < 4; x++) {
				int at = 7 + 90 * x;
				floorScenes[x].name = text(p, at, 10);
				for (int i = 0; i < 20; i++) {
					int id = (p[at + 10 + 4 * i] & 0xFF) | (p[at + 11 + 4 * i] & 0xFF) << 8;
					floorScenes[x].ids[i] = id == 0xFFFF ? -1 : id;
					floorScenes[x].values[i] = p[at + 12 + 4 * i];
				}
			}
			c.reply(0x25, new byte[] { (byte) d });
			break;
		case 0x26:
			Scene run = scenesOf(d)[p[7] - 1];
			for (int i = 0; i < 20; i++) {
				if (run.ids[i] >= 0 && outputs.containsKey(run.ids[i]))
					outputs.get(run.ids[i]).state = run.values[i];
			}
			c.reply(0x26, new byte[] { (byte) d });
			c.reply(0x22, outputList());
			break;
		case 0x27:
			for (int i = 0; i < d; i++) {
				Zone z = zones.get((int) p[7 + 2 * i]);
				if (z != null) {
					z.curr = p[8 + 2 * i];
					z.status = z.curr == 1 ? 0 : 2;
				}
			}
			c.reply(0x27, new byte[] { (byte) d });
			c.reply(0x15, zoneList());
			break;
		case 0x28:
			camera = (camera + 1) % Math.max(1, cameras.size());
			c.reply(0x28, new byte[] { (byte) camera });
			break;
		case 0x29:
			sipMode = d;
			inCall = true;
			c.reply(0x29, new byte[] { (byte) sipMode });
			break;
		case 0x32:
			for (Zone z : zones.values())
				z.alarm = 0;
			c.reply(0x32, new byte[] { 0 });
			break;
		case 0x33:
			lastCommand.put(p[6] + "/" + p[7], (int) p[8]);
			c.reply(0x33, new byte[] { p[6] });
			if (p[6] == 4) {
				gas = 0;
				c.reply(0x37, new byte[] { 1, (byte) gas });
			}
			break;
		case 0x34:
			inCall = false;
			c.reply(0x34, new byte[] { 1 });
			break;
		case 0x35:
			byte[] mask = new byte[8];
			mask[0] = 1;
			for (int i = 0; i < masks.length; i++)
				mask[i + 1] = (byte) masks[i];
			c.reply(0x35, mask);
			break;
		case 0x36:
			c.reply(0x36, new byte[] { 1, (byte) irCount });
			break;
		case 0x37:
			lastCommand.put("gas state", d);
			c.reply(0x37, new byte[] { 1, (byte) gas });
			break;
		case 0x44:
			c.reply(0x44, new byte[] { 0 });
			for (Map.Entry<Integer, byte[]> plan : plans.entrySet())
				sendPlan(c, plan.getKey(), plan.getValue());
			break;
		case 0x50:
			b = new ByteArrayOutputStream();
			b.write(zoneCameras.size());
			b.write(cameras.size());
			for (Map.Entry<Integer, Integer> zc : zoneCameras.entrySet()) {
				b.write(zc.getKey());
				b.write(zc.getValue());
			}
			for (Map.Entry<Integer, String> cam : cameras.entrySet()) {
				b.write(cam.getKey());
				b.write(fixed(cam.getValue(), 64));
			}
			c.reply(0x50, b.toByteArray());
			break;
		case 0x61:
			c.fileStates.add(p);
			break;
		case 0x64:
			c.reply(0x64, new byte[] { (byte) d });
			new Thread(() -> sendMessages(c)).start();
			break;
		default:
			c.reply(cmd, new byte[] { (byte) d });
			break;
		}
	}

	/**
	 * For each message folder: the file list (0x60), the app's list of wanted files (0x61), those
	 * files (0x62); then the end (0x63). The app sets its read flag once its 0x64 is answered, so
	 * the lists wait a moment.
	 */
	private void sendMessages(Connection c) {
		try {
			Thread.sleep(500);
			for (int folder = 0; folder <= 4; folder++) {
				List<Message> list = new ArrayList<>();
				for (Message m : messages)
					if (m.folder == folder)
						list.add(m);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(folder);
				b.write(list.size());
				for (Message m : list) {
					b.write(fixed(m.name, 20));
					b.write(new byte[] { (byte) (m.data.length >> 24), (byte) (m.data.length >> 16), (byte) (m.data.length >> 8), (byte) m.data.length });
				}
				c.reply(0x60, b.toByteArray());
				byte[] wanted = c.fileStates.poll(15, TimeUnit.SECONDS);
				if (wanted == null)
					return;
				for (int i = 0; i < list.size(); i++) {
					if (wanted.length > 8 + i && wanted[8 + i] == 1)
						sendMessageFile(c, list.get(i));
				}
			}
			c.reply(0x63, new byte[] { 0 });
		} catch (IOException | InterruptedException e) {
			// the app closed the link
		}
	}

	/** 0x62 packages of up to 1 KiB: ids 1, 2, ... and 0 for the last; the first holds the name. */
	private void sendMessageFile(Connection c, Message m) throws IOException {
		byte[][] chunks = chunks(m.data);
		for (int i = 0; i < chunks.length; i++) {
			int id = i == chunks.length - 1 ? 0 : i + 1;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(new byte[] { (byte) (id >> 8), (byte) id, (byte) (chunks.length >> 8), (byte) chunks.length });
			if (i == 0)
				b.write(fixed(m.name, 20));
			b.write(chunks[i]);
			// The parser reads this length as the data length (with the name, on the first).
			c.send(1, 0x62, b.toByteArray(), chunks[i].length + (i == 0 ? 20 : 0));
		}
	}

	/** 0x55 packages of a floor's plan, the floor in the type byte: ids 1, 2, ... and 0 last. */
	private void sendPlan(Connection c, int floor, byte[] png) throws IOException {
		List<byte[]> parts = new ArrayList<>(Arrays.asList(chunks(png)));
		if (parts.size() == 1)
			parts.add(new byte[0]);
		for (int i = 0; i < parts.size(); i++) {
			int id = i == parts.size() - 1 ? 0 : i + 1;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(new byte[] { (byte) (id >> 8), (byte) id, (byte) (parts.size() >> 8), (byte) parts.size() });
			b.write(parts.get(i));
			c.send(floor, 0x55, b.toByteArray(), parts.get(i).length);
		}
	}

	private static byte[][] chunks(byte[] data) {
		int n = Math.max(1, (data.length + 1023) / 1024);
		byte[][] chunks = new byte[n][];
		for (int i = 0; i < n; i++)
			chunks[i] = Arrays.copyOfRange(data, i * 1024, Math.min(data.length, (i + 1) * 1024));
		return chunks;
	}

	/** Zones as 0x15 lays them out, 23 bytes each. */
	private byte[] zoneList() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(zones.size());
		for (Zone z : zones.values()) {
			b.write(z.id);
			b.writeBytes(fixed(z.name, 10));
			b.writeBytes(new byte[] { (byte) z.floor, 0, (byte) z.curr, 1, (byte) z.icon, (byte) z.status, (byte) z.alarm,
					0, (byte) (z.x >> 8), (byte) z.x, (byte) (z.y >> 8), (byte) z.y });
		}
		return b.toByteArray();
	}

	/** Outputs as 0x22 lays them out, 22 bytes each. */
	private byte[] outputList() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(outputs.size());
		for (Output o : outputs.values()) {
			b.write(o.id);
			b.writeBytes(fixed(o.name, 10));
			b.writeBytes(new byte[] { (byte) o.floor, (byte) o.state, 1, (byte) o.icon, 0, (byte) (o.x >> 8), (byte) o.x,
					(byte) (o.y >> 8), (byte) o.y, 0, 0 });
		}
		return b.toByteArray();
	}

	/** Long names as 0x51 and 0x52 lay them out: id, then 20 bytes. */
	private static byte[] names(Iterable<Integer> ids, String[] names) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(names.length);
		int i = 0;
		for (int id : ids) {
			b.write(id);
			b.writeBytes(fixed(names[i++], 20));
		}
		return b.toByteArray();
	}

	/** An alarm as 0x20 lays it out: level, call-out records, then the zones with their times. */
	private byte[] alarm(int level, String[] zoneIds) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] { (byte) level, (byte) (level >> 8), 0, (byte) zoneIds.length, (byte) callouts.size() });
		for (String[] call : callouts) {
			b.writeBytes(fixed(call[0], 12));
			b.write(num(call[1]));
			b.writeBytes(fixed(call[0], 12));
			b.write(num(call[1]));
		}
		b.write(zoneIds.length);
		LocalDateTime now = LocalDateTime.now();
		for (String id : zoneIds) {
			int zone = num(id);
			b.writeBytes(new byte[] { (byte) zone, (byte) (zone >> 8), (byte) (now.getYear() % 100), (byte) now.getMonthValue(),
					(byte) now.getDayOfMonth(), (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond() });
		}
		return b.toByteArray();
	}

	private Scene[] scenesOf(int floor) {
		return scenes.computeIfAbsent(floor, k -> {
			Scene[] s = new Scene[4];
			for (int i = 0; i < 4; i++) {
				s[i] = new Scene();
				Arrays.fill(s[i].ids, -1);
			}
			return s;
		});
	}

	private static Message message(int folder, String name, byte[] data) {
		Message m = new Message();
		m.folder = folder;
		m.name = name;
		m.data = data;
		return m;
	}

	/** TCPLink.do_crc: CRC-16 (0x8408) over the bytes from the type on. */
	static int crc(byte[] buf, int nr) {
		int registr = 0;
		for (int i = 4; i < nr + 4; i++) {
			int b = (buf[i] ^ registr) & 0xFF;
			for (int j = 0; j < 8; j++)
				b = (b & 1) == 1 ? (b >>> 1) ^ 0x8408 : b >>> 1;
			registr = ((registr >>> 8) ^ b) & 0xFFFF;
		}
		return registr;
	}

	private static byte[] fixed(String s, int len) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
	}

	private static String text(byte[] p, int at, int len) {
		int end = at;
		while (end < Math.min(p.length, at + len) && p[end] != 0)
			end++;
		return new String(p, at, end - at, StandardCharsets.UTF_8);
	}

	private static String rest(String[] f, int from) {
		return String.join(" ", Arrays.copyOfRange(f, from, f.length));
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}
}

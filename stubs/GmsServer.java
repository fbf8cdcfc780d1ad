/*
 * Stand-in for the GMS platform, the server that the SDK's WorkService talks to. The real platform
 * can't be had here: this plain program only speaks the frame protocol, on its own code and
 * independent of the SDK's classes, so that the SDK's codec is checked against a separate peer.
 *
 * Run: java stubs/GmsServer.java [port] [replyDelayMs]   (port 6808, delay 20 ms unless given)
 * Lines typed on its standard input go to every connected device:
 *   text WORDS             0x8300 with [flag 1][WORDS in GBK]
 *   pos                    0x8201 with an empty body
 *   send CMDHEX [BODYHEX]  any command
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class GmsServer implements Closeable {
	private static final Charset GBK = Charset.forName("GBK");

	private final ServerSocket server;
	private final int replyDelayMs;
	private final Consumer<String> out;
	private final List<Device> devices = new CopyOnWriteArrayList<>();
	/** 每个SIM卡号的鉴权码 */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Thread accept;
	private int seq = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6808;
		int delay = args.length > 1 ? Integer.parseInt(args[1]) : 20;
		GmsServer gms = new GmsServer(port, delay, System.out::println);
		System.out.println("GMS stand-in listening on port " + gms.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			gms.command(line);
		}
	}

	public GmsServer(int port, int replyDelayMs, Consumer<String> out) throws IOException {
		this.server = new ServerSocket(port);
		this.replyDelayMs = replyDelayMs;
		this.out = out;
		accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Device dev = new Device(server.accept());
					devices.add(dev);
					out.accept("device connected " + dev.socket.getRemoteSocketAddress());
					new Thread(dev::run).start();
				} catch (IOException e) {
					// 监听关闭
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** 处理一行输入的命令，发给所有已连接的设备 */
	public void command(String line) {
		line = line.trim();
		if (line.isEmpty()) {
			return;
		}
		String[] parts = line.split("\\s+", 2);
		int cmd;
		byte[] body;
		switch (parts[0]) {
		case "text": {
			byte[] words = (parts.length > 1 ? parts[1] : "").getBytes(GBK);
			cmd = 0x8300;
			body = new byte[words.length + 1];
			body[0] = 1;
			System.arraycopy(words, 0, body, 1, words.length);
		}
			break;
		case "pos":
			cmd = 0x8201;
			body = new byte[0];
			break;
		case "send": {
			String[] args = parts.length > 1 ? parts[1].split("\\s+") : new String[0];
			if (args.length == 0) {
				out.accept("usage: send CMDHEX [BODYHEX]");
				return;
			}
			cmd = Integer.parseInt(args[0], 16);
			body = args.length > 1 ? fromHex(args[1]) : new byte[0];
		}
			break;
		default:
			out.accept("unknown input: " + line + " (text WORDS | pos | send CMDHEX [BODYHEX])");
			return;
		}
		if (devices.isEmpty()) {
			out.accept("no device connected");
		}
		for (Device dev : devices) {
			dev.send(cmd, body);
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Device dev : devices) {
			dev.close();
		}
		try {
			// 监听线程结束后端口才释放，之后可在同一端口再次启动
			accept.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized int nextSeq() {
		seq = seq % 0xFFFF + 1;
		return seq;
	}

	/** 一个已连接的设备 */
	private class Device {
		final Socket socket;
		String sim = "000000000000";

		Device(Socket socket) {
			this.socket = socket;
		}

		void run() {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			boolean escaped = false;
			try (InputStream in = socket.getInputStream()) {
				byte[] buf = new byte[1024];
				for (int len; (len = in.read(buf)) != -1;) {
					for (int i = 0; i < len; i++) {
						int b = buf[i] & 0xFF;
						if (b == 0x7E) {
							// 帧标识：之前收集的数据为一帧
							if (frame.size() > 0) {
								handle(frame.toByteArray());
								frame.reset();
							}
							escaped = false;
						} else if (escaped) {
							frame.write(b == 0x02 ? 0x7E : b == 0x01 ? 0x7D : b);
							escaped = false;
						} else if (b == 0x7D) {
							escaped = true;
						} else {
							frame.write(b);
						}
					}
				}
			} catch (IOException e) {
				// 连接断开
			}
			devices.remove(this);
			out.accept("device closed " + sim);
		}

		/** frame: 命令(2) 属性(2) SIM卡号(6) 流水号(2) 正文 校验码(1)，不含首尾标识 */
		void handle(byte[] f) {
			if (f.length < 13) {
				out.accept("short frame " + toHex(f, 0, f.length));
				return;
			}
			int cmd = u16(f, 0);
			int seqId = u16(f, 10);
			sim = toHex(f, 4, 6);
			int bodyLen = f.length - 13;
			byte check = 0;
			for (int i = 0; i < f.length - 1; i++) {
				check ^= f[i];
			}
			boolean checkOk = check == f[f.length - 1];
			out.accept(String.format("recv 0x%04X sim=%s seq=%d body=%s check=%s", cmd, sim, seqId,
					toHex(f, 12, bodyLen), checkOk ? "ok" : "bad"));
			if (!checkOk) {
				return;
			}
			pause();
			switch (cmd) {
			case 0x0100: {
				if (bodyLen < 37) {
					reply(seqId, cmd, 2);
					return;
				}
				out.accept(String.format("register province=%d city=%d remark=%s clientId=%s color=%d vin=%s",
						u16(f, 12), u16(f, 14), text(f, 16, 25), text(f, 41, 7), f[48], text(f, 49, bodyLen - 37)));
				String token = tokens.computeIfAbsent(sim, s -> "AUTH" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
				byte[] t = token.getBytes(GBK);
				byte[] body = new byte[3 + t.length];
				body[0] = (byte) (seqId >> 8);
				body[1] = (byte) seqId;
				body[2] = 0;
				System.arraycopy(t, 0, body, 3, t.length);
				send(0x8100, body);
				out.accept("token " + token + " for " + sim);
			}
				break;
			case 0x0102:
				reply(seqId, cmd, text(f, 12, bodyLen).equals(tokens.get(sim)) ? 0 : 1);
				break;
			case 0x0001:
				if (bodyLen >= 5) {
					out.accept(String.format("general reply seq=%d cmd=0x%04X result=%d", u16(f, 12), u16(f, 14), f[16]));
				}
				break;
			default:
				reply(seqId, cmd, 0);
				break;
			}
		}

		void reply(int seqId, int cmd, int result) {
			send(0x8001, new byte[] { (byte) (seqId >> 8), (byte) seqId, (byte) (cmd >> 8), (byte) cmd, (byte) result });
		}

		void send(int cmd, byte[] body) {
			int seqId = nextSeq();
			byte[] f = new byte[13 + body.length];
			f[0] = (byte) (cmd >> 8);
			f[1] = (byte) cmd;
			f[2] = (byte) (body.length >> 8);
			f[3] = (byte) body.length;
			System.arraycopy(fromHex(sim), 0, f, 4, 6);
			f[10] = (byte) (seqId >> 8);
			f[11] = (byte) seqId;
			System.arraycopy(body, 0, f, 12, body.length);
			for (int i = 0; i < f.length - 1; i++) {
				f[f.length - 1] ^= f[i];
			}
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			wire.write(0x7E);
			for (byte b : f) {
				if (b == 0x7E || b == 0x7D) {
					wire.write(0x7D);
					wire.write(b == 0x7E ? 0x02 : 0x01);
				} else {
					wire.write(b);
				}
			}
			wire.write(0x7E);
			try {
				synchronized (this) {
					OutputStream os = socket.getOutputStream();
					os.write(wire.toByteArray());
					os.flush();
				}
				out.accept(String.format("sent 0x%04X sim=%s seq=%d body=%s", cmd, sim, seqId, toHex(body, 0, body.length)));
			} catch (IOException e) {
				out.accept("send failed to " + sim + ": " + e.getMessage());
			}
		}

		void pause() {
			try {
				Thread.sleep(replyDelayMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// 已关闭
			}
		}
	}

	private static int u16(byte[] a, int i) {
		return ((a[i] & 0xFF) << 8) | (a[i + 1] & 0xFF);
	}

	/** GBK文本，去掉末尾补的0 */
	private static String text(byte[] a, int i, int len) {
		int end = i + Math.max(len, 0);
		while (end > i && a[end - 1] == 0) {
			end--;
		}
		return new String(a, i, end - i, GBK);
	}

	private static String toHex(byte[] a, int i, int len) {
		StringBuilder sb = new StringBuilder();
		for (int k = i; k < i + len; k++) {
			sb.append(String.format("%02X", a[k] & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] a = new byte[hex.length() / 2];
		for (int i = 0; i < a.length; i++) {
			a[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return a;
	}
}

package com.mivorio.dev452380.app450696;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTCAST server, which can't be had here. A desktop program, not part of the
 * app: {@code java stubs/com/mivorio/dev452380/app450696/StreamServer.java [port] [maxListeners]}
 * (port 8000 and 32 listeners by default). It serves
 * <ul>
 * <li>/stream: a live stream, a 440 Hz tone as WAV sent in real time for {@value #STREAM_SECONDS} s;</li>
 * <li>/7.html: the SHOUTCAST status page, "current,status,peak,max,unique,bitrate,title" in its
 * body, counted from the /stream connections open now;</li>
 * <li>/remote.wav: a short WAV file (a 660 Hz tone, {@value #FILE_SECONDS} s).</li>
 * </ul>
 */
public final class StreamServer {
	static final int SAMPLE_RATE = 8000;
	static final int STREAM_SECONDS = 60;
	static final int FILE_SECONDS = 3;
	static final int STREAM_HZ = 440;
	/** 16-bit mono */
	static final int BITRATE = SAMPLE_RATE * 16 / 1000;

	private final int maxListeners;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	private StreamServer(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		StreamServer server = new StreamServer(args.length > 1 ? Integer.parseInt(args[1]) : 32);
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/7.html", server::status);
		http.createContext("/stream", server::stream);
		http.createContext("/remote.wav", exchange -> {
			byte[] file = wav(660, SAMPLE_RATE * FILE_SECONDS);
			send(exchange, 200, "audio/wav", file);
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("StreamServer on port " + port + ": /stream, /7.html, /remote.wav");
	}

	private void status(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			// The second field is always 1 here, whereas SHOUTCAST reports 0 there while no source
			// is connected.
			body = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
					+ new HashSet<>(listeners).size() + "," + BITRATE + ",Tone " + STREAM_HZ + " Hz";
		}
		String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>";
		send(exchange, 200, "text/html", page.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void stream(HttpExchange exchange) throws IOException {
		InetAddress listener = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			if (listeners.size() >= maxListeners) {
				send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			listeners.add(listener);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			byte[] audio = wav(STREAM_HZ, SAMPLE_RATE * STREAM_SECONDS);
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// SHOUTCAST streams without end, but this sends a WAV of fixed length with its
			// Content-Length set, so each listener gets 60 s of audio and is then closed.
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// a quarter second at a time, as fast as it plays
				int chunk = SAMPLE_RATE / 2;
				long start = System.nanoTime();
				for (int sent = 0; sent < audio.length; sent += chunk) {
					out.write(audio, sent, Math.min(chunk, audio.length - sent));
					out.flush();
					long due = start + (sent + chunk) * 1_000_000_000L / (SAMPLE_RATE * 2);
					Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners.remove(listener);
			}
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A WAV file of a sine tone: 8 kHz, 16-bit, mono. */
	static byte[] wav(int hz, int samples) {
		byte[] wav = new byte[44 + samples * 2];
		header(wav, samples * 2);
		for (int i = 0; i < samples; i++) {
			int sample = (int) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 8000);
			wav[44 + 2 * i] = (byte) sample;
			wav[45 + 2 * i] = (byte) (sample >> 8);
		}
		return wav;
	}

	private static void header(byte[] wav, int dataBytes) {
		put(wav, 0, "RIFF");
		putInt(wav, 4, 36 + dataBytes);
		put(wav, 8, "WAVEfmt ");
		putInt(wav, 16, 16);
		putInt(wav, 20, 1 | 1 << 16); // PCM, mono
		putInt(wav, 24, SAMPLE_RATE);
		putInt(wav, 28, SAMPLE_RATE * 2);
		putInt(wav, 32, 2 | 16 << 16); // block align, bits per sample
		put(wav, 36, "data");
		putInt(wav, 40, dataBytes);
	}

	private static void put(byte[] to, int at, String text) {
		System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, to, at, text.length());
	}

	private static void putInt(byte[] to, int at, int value) {
		for (int i = 0; i < 4; i++) {
			to[at + i] = (byte) (value >> (8 * i));
		}
	}
}

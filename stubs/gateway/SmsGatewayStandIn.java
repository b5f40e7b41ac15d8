/*
 * Plain stand-in for the smsc.ru and api.fastsms.pro SMS gateways, which send SMS to phones and are not
 * rebuilt here. An HTTPS server on 127.0.0.1 answering /sys/send.php (smsc.ru: login, psw, phones, mes,
 * sender) and /send.php (fastsms.pro: username, password, numbers, message, sender), from the query or a
 * form body. Each number and text it is asked to send goes into the outbox (and is printed); the answer
 * line counts the numbers and gives an id. stubs/hosts points both host names at 127.0.0.1. Its key and
 * certificate come from the key store that javax.net.ssl.keyStore names: the build makes target/gateway.p12
 * for both host names (password changeit), and the tests trust it.
 * Run: java -Djavax.net.ssl.keyStore=target/gateway.p12 -Djavax.net.ssl.keyStorePassword=changeit
 *      -cp target/classes gateway.SmsGatewayStandIn [port, 443 by default]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class SmsGatewayStandIn {

	/** One SMS the gateway was asked to send. */
	public static final class Sms {
		public final String gateway, login, password, sender, number, text;

		Sms(String gateway, String login, String password, String sender, String number, String text) {
			this.gateway = gateway;
			this.login = login;
			this.password = password;
			this.sender = sender;
			this.number = number;
			this.text = text;
		}

		@Override
		public String toString() {
			return gateway + " " + login + " " + sender + " -> " + number + ": " + text;
		}
	}

	public final List<Sms> outbox = Collections.synchronizedList(new ArrayList<Sms>());
	private final HttpsServer server;
	private int lastId;

	public SmsGatewayStandIn(int port) throws IOException, GeneralSecurityException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/sys/send.php", exchange -> answer(exchange,
				send(exchange, "smsc.ru", "login", "psw", "phones", "mes")));
		server.createContext("/send.php", exchange -> answer(exchange,
				send(exchange, "fastsms.pro", "username", "password", "numbers", "message")));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String send(HttpExchange exchange, String gateway, String loginKey, String passwordKey,
			String numbersKey, String textKey) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		int count = 0;
		for (String number : p.getOrDefault(numbersKey, "").split("[,;]")) {
			if (!number.trim().isEmpty()) {
				Sms sms = new Sms(gateway, p.get(loginKey), p.get(passwordKey), p.get("sender"),
						number.trim(), p.get(textKey));
				// Unlike the real gateways, nothing reaches a phone; the SMS only goes into the
				// outbox.
				outbox.add(sms);
				System.out.println(sms);
				count++;
			}
		}
		if (count == 0) {
			return "ERROR = 1 (no numbers)";
		}
		synchronized (this) {
			return "OK - " + count + " SMS, ID - " + (++lastId);
		}
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		new SmsGatewayStandIn(port);
		System.out.println("SMS gateway stand-in on 127.0.0.1:" + port);
	}
}

package ru.ixtenix.oleg.sms.mailerdemo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Отправка команд шлюзу smsc.ru.
 */
public class Smsc {

	private final String login;
	private final String password;

	public Smsc(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * @param command команда шлюза, поддерживается "send_sms"
	 * @param params телефоны, сообщение, время, err, code (1 - utf-8), translit, отправитель,
	 *               строка дополнительных параметров ("a=1&b=2")
	 * @param extra дополнительные параметры запроса или null
	 * @param handler обработчик ответа
	 */
	public void post(String command, String[] params, RequestParams extra, AsyncHttpResponseHandler handler) {
		if (!command.equals("send_sms")) {
			throw new IllegalArgumentException("Неизвестная команда шлюза: " + command);
		}
		RequestParams request = extra != null ? extra : new RequestParams();
		put(request, "login", login);
		put(request, "psw", password);
		put(request, "phones", params[0]);
		put(request, "mes", params[1]);
		put(request, "time", params[2]);
		put(request, "err", params[3]);
		if (params[4].equals("1")) {
			put(request, "charset", "utf-8");
		}
		put(request, "translit", params[5]);
		put(request, "sender", params[6]);
		for (String pair : params[7].split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				put(request, pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		new AsyncHttpClient().post(MailingsProvider.SITE_URL_SMSC + "/send.php", request, handler);
	}

	private static void put(RequestParams request, String key, String value) {
		if (value != null && !value.equals("")) {
			request.put(key, value);
		}
	}
}

/*
 * Sends a mailing's text to its recipients, either straight through the device's SmsManager or
 * through one of two HTTP SMS gateways, and reports gateway progress by broadcast. onStartCommand
 * reads the mailing id, recipient selection, message, optional single number and delivery route
 * from the start intent. Recipients come from the participants content provider, filtered by
 * mailing and, for the no-answer option, by answer status. Operator sends go out one participant
 * at a time, with sent and delivered broadcasts carrying the participant id. Gateway sends gather
 * all numbers into one comma-separated list and issue a single asynchronous request after reading
 * login, password, sender and name from the gateway table. The service calls stopSelf before each
 * return.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SmsSendService extends Service {
		
		/**
		 * The content queries and operator sends run inside this call; only the gateway HTTP
		 * requests finish later, through their handlers' callbacks.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) 

				{ 
			
				
				// -2 is used when the intent has no mailing id, and the default selection below
				// queries with the same value.
				long mailingId = intent.getLongExtra(MAILING_ID, -2);
				int sendType = intent.getIntExtra(SEND_TYPE, SEND_TO_EVERYBODY);
				String message = intent.getStringExtra(MESSAGE);

				String phoneNumber = intent.getStringExtra(PHONE_NUMBER);

				// The route is compared with the MailingsProvider route constants; it is -1 when
				// the extra is absent.
				int HowToSend = intent.getIntExtra(HOW_TO_SEND, -1);

				// These gateway settings are filled only when a gateway route is chosen, so they
				// stay empty on the operator route.
				String textLogin = "";
				String textPass = "";
				
				String strPhone = "";
				String strGatawayName = "";

				if(SMSSEND_DEBUG) System.out.println("сендсервис: вариант отправки: " 
						+ HowToSend + ".\n Отправить: " + sendType + ". (0-всем, 1-неответившим, 5-персонально)."
								+ "\n на номер: " + phoneNumber
							);
				// This collects the gateway recipients. For a personal send it is the single
				// number; otherwise every phone is appended with a trailing comma, e.g.
				// "111,222,".
				String phonelist = "";

               
                
                // An empty message skips all sending, but the service still stops itself below.
                if (!message.equals("")) {
                	
                	Context context = getApplicationContext();

                	
                	String[] columns, selectionArgs;
                	String where;

                	if (sendType == SEND_TO_PERSONAL) { //если персональная
                		phonelist = phoneNumber;
                		// A personal operator send passes no sent or delivered intents, so no
                		// status broadcasts follow it.
                		if(HowToSend == MailingsProvider.MAILINGS_OPSOS) SmsManager.getDefault().sendMultipartTextMessage(phonelist, null, SmsManager.getDefault().divideMessage(message), null, null);
                	} else //если не персональная, то по результатам запроса
                	{
                		switch (sendType) {
                		case SEND_TO_EVERYBODY:
                			where = "mailing_id = ?";
                			selectionArgs = new String[] {Long.toString(mailingId)};
                			break;
                		case SEND_TO_NO_ANSWER:
                			where = "mailing_id = ? AND answer_status < ?";
                			// The no-answer option keeps only participants whose answer_status is
                			// below ANSWER_STATUS_NOT_RECOGNISED.
                			selectionArgs = new String[] {Long.toString(mailingId), Integer.toString(MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED)};
                			break;
                		default:
                			where = "mailing_id = ?";
                			selectionArgs = new String[] {"-2"};
                			break;
                		} 
                		
                		columns = new String[] { "_id", "phone"};

                		Cursor participants = getContentResolver().query(MailingsProvider.PARTICIPANTS_URI, columns, where, selectionArgs, null);
                		
                		SmsManager smsManager = SmsManager.getDefault();
                		// The text is split into SMS-sized parts once and reused for every
                		// participant.
                		ArrayList<String> messageArray = smsManager.divideMessage(message);
                		
                		while(participants.moveToNext()) {
                			long id = participants.getLong(0);
                			String phone = participants.getString(1);
                			if(HowToSend == MailingsProvider.MAILINGS_OPSOS){
                				
                				// This equals id % Integer.MAX_VALUE and fits an int request code.
                				// For example, id 2147483649 gives 2147483649 - 2147483647 * 1 =
                				// 2.
                				int sendId = (int) (id - Integer.MAX_VALUE * (id / Integer.MAX_VALUE));

                				Intent sent =  new Intent("ru.ixtenix.oleg.sms.mailerdemo.SENT_SMS_ACTION");
                				sent.putExtra(PARTICIPANT_ID, id);
                				// Intents with the same action differ only in extras, and extras
                				// are not part of PendingIntent matching. The per-participant
                				// request code keeps one participant's PendingIntent from being
                				// reused and its id overwritten by FLAG_UPDATE_CURRENT.
                				PendingIntent sentStatus = PendingIntent.getBroadcast(context, sendId, sent, PendingIntent.FLAG_UPDATE_CURRENT);
                				
                				Intent deliver =  new Intent("ru.ixtenix.oleg.sms.mailerdemo.DELIVERED_SMS_ACTION");
                				deliver.putExtra(PARTICIPANT_ID, id);
                				PendingIntent deliverStatus = PendingIntent.getBroadcast(context, sendId, deliver, PendingIntent.FLAG_UPDATE_CURRENT);

                				// The lists must be as long as messageArray, so the same
                				// PendingIntent is repeated once per part. A three-part message
                				// fires three sent broadcasts for one participant.
                				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                				ArrayList<PendingIntent> deliverIntents = new ArrayList<PendingIntent>();
                				
                				// по одному статусному интенту на каждую часть сообщения
                				for (@SuppressWarnings("unused") String part : messageArray) { 
                					sentIntents.add(sentStatus);
                					deliverIntents.add(deliverStatus);
                				}
                				
								smsManager.sendMultipartTextMessage(phone, null, messageArray, sentIntents, deliverIntents);
                				if(SMSSEND_DEBUG) System.out.println("сендсервис: Началась отправка SMS через оператора"
										);
                				
                			}
                			else {
                				// Non-operator routes send nothing here; the number is only queued
                				// for the single gateway request.
                				phonelist += phone + ",";
                		    if (SMSSEND_DEBUG) System.out.println("сендсервис: формирование списка тел. номеров для шлюза № " + HowToSend + ": " + phonelist);
                			}
                		}
                		participants.close();
                		 
                	}               

                	if (SMSSEND_DEBUG) System.out.println("сендсервис: итоговый список тел. номеров для шлюза № " + HowToSend + ": " + phonelist);

					// The gateway row is selected by an _id equal to the route constant itself.
					if (HowToSend == MailingsProvider.MAILINGS_GATEWAY_SMSC || HowToSend == MailingsProvider.MAILINGS_GATEWAY_FASTSMS) {
						if(SMSSEND_DEBUG) System.out.println("сендсервис: Выбрана отправка через шлюз № " + HowToSend);

					// Реальный шлюз
						String GatewayWhere = "_id = " + HowToSend;
						
						Cursor smsgatway = getContentResolver().query(MailingsProvider.SMSGATEWAY_URI, 
                			new String[] { "login", "password", "phone", "name"}, 
                			GatewayWhere, null, null);
			
						// If several rows match, the settings come from the last row.
						smsgatway.moveToLast();
						if (smsgatway.getCount() == 0) {
				
							smsgatway.close();
							// Every status broadcast uses the SMSSEND_RESPONSE action with the
							// RESPOND_* code in extra "99".
							Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_NOT_FIND_PARAM_SHLUSE);
							context.sendBroadcast(resp);
							if(SMSSEND_DEBUG) System.out.println("сендсервис: Не найдены настройки шлюза в БД");
							
							stopSelf();
							return START_STICKY;
						}
						textLogin = smsgatway.getString(0);
						textPass = smsgatway.getString(1);
						strPhone = smsgatway.getString(2);
						strGatawayName = smsgatway.getString(3);
					
					if (!smsgatway.isClosed()) smsgatway.close();

					if(SMSSEND_DEBUG) System.out.println("сендсервис: получены настройки шлюза " + strGatawayName);
					}

					// The operator route has already sent everything in the loop above, so its
					// case does nothing.
					switch (HowToSend) {
					case MailingsProvider.MAILINGS_OPSOS:
						break;
					case MailingsProvider.MAILINGS_GATEWAY_SMSC: 
				
						// Реальный шлюз

				
						Smsc smsc = new Smsc(textLogin,textPass);

				           	final String paramsSendSms[]={
				           			phonelist, //String телефон
				           			message, //String сообщение
				           			"0", //int время (повторить отправку через....)
				           			"", //int err признак ошибки:1 или пусто
				           			"", //int code кодировка сообщения:1 в utf8 или пусто
				           			"0", //int translit транслитерация сообщений 1 или пусто
				           			strPhone, //String sender имя отправителя 
				           			"fmt=0&pp=ppOrganizator"// строка с дополнительными параметрами
				           	};

				           	// Only the handler's callbacks are defined here; each one reports
				           	// progress with the same broadcast scheme as the missing-settings
				           	// case.
				           	smsc.post(
				           			"send_sms", 
				           			paramsSendSms, 
				           			null,
				           			new AsyncHttpResponseHandler() 
				           			{
				           				@Override
				           				public void onStart() {
				           					Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_SENDING_A_MESSAGE);
			                				sendBroadcast(resp);
				           					if(SMSSEND_DEBUG) System.out.println("сендсервис: Началась отправка SMS через шлюз "); 
				           			}

				           				@Override
				           				public void onSuccess(String response) {

				           					
                				response.split(",");

                					// Extra "response" carries the gateway's raw reply text.
                					Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_SERVICE_RESPONSE_OK).putExtra("response", response);
                					sendBroadcast(resp);
                					if(SMSSEND_DEBUG) System.out.println("сендсервис: ответ " + response); 
				           				}
				           				@Override
				           				public void onFailure(Throwable e, String response) {
				           			// On failure, extra "response" holds the exception text
				           			// followed by the response body.
				           			Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_SERVICE_RESPONSE_FAIL).putExtra("response", e.toString()+": " + response);
                				sendBroadcast(resp);
                				if(SMSSEND_DEBUG) System.out.println("сендсервис: smsc.ru недоступен. Проверьте подключение " + e.toString() + ": " + response); 
				           				}
				           				@Override
				           				public void onFinish() {
				           				}
				           			});
				           	break;
				           case MailingsProvider.MAILINGS_GATEWAY_FASTSMS:

							// url stays null only if the UTF-8 encoding throws.
							String url = null;

							try {
								// All parameters travel in the query string of the POST URL, and
								// every user-supplied value is URL-encoded. The password is sent
								// as its lowercase MD5 hex digest instead of plain text.
								url = "send.php" 
										+ "?username=" + URLEncoder.encode(textLogin, "utf-8")
										+ "&password=" + md5(textPass)  
										+ "&sender=" + URLEncoder.encode(strPhone, "utf-8")
										+ "&numbers=" + URLEncoder.encode(phonelist, "utf-8")
										+ "&message=" + URLEncoder.encode(message, "utf-8")
										+ "&refer=377"
										;
								
								
							} catch (UnsupportedEncodingException e) {
								// utf-8 поддерживается всегда
							}

							final AsyncHttpClient Fastsms = new AsyncHttpClient();
							
							// getAbsoluteUrl prefixes the relative "send.php?..." string with
							// SITE_URL_FASTSMS.
							Fastsms.post(getAbsoluteUrl(url), 
									new AsyncHttpResponseHandler() 
									{
										@Override
										public void onStart() {
										Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_SENDING_A_MESSAGE);	
										sendBroadcast(resp);
										
											if(SMSSEND_DEBUG) System.out.println("сендсервис: Началась отправка SMS через шлюз фастсмс.про "); 
									}

										@Override
										public void onSuccess(String response) {


					                	response.split(",");

											Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_SERVICE_RESPONSE_OK).putExtra("response", response);
					                				sendBroadcast(resp);

					                				if(SMSSEND_DEBUG) System.out.println("сендрсервис: фаст смс получен ответ " + response); 
										}
										@Override
										public void onFailure(Throwable e, String response) {
										Intent resp = new Intent("ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE").putExtra("99", RESPOND_SERVICE_RESPONSE_FAIL).putExtra("response", e.toString()+": " + response);
					                				sendBroadcast(resp);
					                				if(SMSSEND_DEBUG) System.out.println("сендсервис: фастсмс недоступен. Проверьте подключение " + e.toString() + ": " + response); 
										}
									});
				           	break;

					default:
				            
			               	break;
			               }

                }

	        

	   			// This stop is requested right after the gateway request is started, without
	   			// waiting for its callbacks.
	   			stopSelf(); 
	   			return START_STICKY; }


		/**
		 * These are the intent extra keys shared with the callers that start this service and with
		 * the receivers of the sent and delivered broadcasts.
		 */
		public static final String PARTICIPANT_ID = "participant_id";
		public static final String MAILING_ID = "mailing_id";
		public static final String SEND_TYPE = "send_type";
		public static final String MESSAGE = "message";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String HOW_TO_SEND = "how_to_send";
		/**
		 * These are the values for SEND_TYPE. Any other value falls to the default selection in
		 * onStartCommand.
		 */
		public static final int SEND_TO_EVERYBODY = 0;
		public static final int SEND_TO_NO_ANSWER = 1;
		public static final int SEND_TO_PERSONAL = 5;

		/**
		 * These codes are sent as strings in extra "99" of SMSSEND_RESPONSE broadcasts.
		 */
		public static final String RESPOND_SERVICE_ERROR_1 = "1";
		public static final String RESPOND_NOT_FIND_PARAM_SHLUSE = "2";
		public static final String RESPOND_SENDING_A_MESSAGE = "3";
		public static final String RESPOND_SERVICE_RESPONSE_OK = "4";
		public static final String RESPOND_SERVICE_RESPONSE_FAIL = "5";
		
		/**
		 * When this flag is set, the service traces routes, phone lists and gateway replies to
		 * standard output.
		 */
		private  static boolean SMSSEND_DEBUG = false;
		
		private static String getAbsoluteUrl(String relativeUrl) {
			if(SMSSEND_DEBUG) System.out.println("лог: Запрос:" + MailingsProvider.SITE_URL_FASTSMS + relativeUrl);
			return MailingsProvider.SITE_URL_FASTSMS + relativeUrl;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase
		 * hex characters, or null if MD5 is unavailable.
		 */
		private static String md5(String in) {

	        MessageDigest digest;
	        String jres = null;
	        try {
	            digest = MessageDigest.getInstance("MD5");
	            digest.reset();
	            digest.update(in.getBytes());
	            byte[] a = digest.digest();
	            int len = a.length;
	            // There are two hex characters per digest byte, so 16 bytes need a capacity of 32.
	            StringBuilder sb = new StringBuilder(len << 1);
	            for (int i = 0; i < len; i++) {
	                // Masking with 0xf0 before shifting drops the sign bits of a negative byte.
	                // For example, byte 0xA3 (-93) gives 0xA0 >> 4 = 10, which becomes 'a', and
	                // then 0x03 becomes '3'.
	                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	                sb.append(Character.forDigit(a[i] & 0x0f, 16));
	            }
	            jres = sb.toString();
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        return jres;
	    }

}

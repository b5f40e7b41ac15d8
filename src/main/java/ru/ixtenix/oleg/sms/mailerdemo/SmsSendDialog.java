/*
 * Shows the confirmation dialog for sending a mailing's text as SMS. The text's SMS segment count
 * appears in the title, and each send button shows the total segments for its recipient group. The
 * dialog also states which gateway will be used. Both send buttons start SmsSendService with the
 * mailing id, text and gateway, and differ only in the send_type extra. While building the dialog,
 * it also opens an analytics session, logs the mailing's parameters and closes the session.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SmsSendDialog extends SherlockDialogFragment {
	/**
	 * These defaults stay in place only when the fragment has no arguments bundle.
	 */
	private long mailingId = -1;
	private String message = "";
	private int all = 0;
	private int notAnswered = 0;
	private int howtosendmessage = -2;

	public static final String TAG = "SmsSendDialog";

	/**
	 * Values are stored in the fragment arguments rather than in fields, because the arguments
	 * bundle survives fragment recreation and onCreateDialog reads them back.
	 */
	public static SmsSendDialog newInstance(long mailingId, String message,
			int all, int notAnswered, int howtosendmessage) {
		SmsSendDialog f = new SmsSendDialog();
		Bundle args = new Bundle();
		args.putLong("mailingId", mailingId);
		args.putString("message", message);
		args.putInt("all", all);
		args.putInt("notAnswered", notAnswered);
		args.putInt("howtosendmessage", howtosendmessage);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The analytics session is opened here and closed at the end of this method, so it only
		// spans the building of the dialog.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(Log.DEBUG);
		FlurryAgent.onStartSession(getSherlockActivity(), "YOUR_FLURRY_API_KEY");
		if (getArguments() != null) {
			mailingId = getArguments().getLong("mailingId");
			message = getArguments().getString("message");
			all = getArguments().getInt("all");
			notAnswered = getArguments().getInt("notAnswered");
			howtosendmessage = getArguments().getInt("howtosendmessage");
		}
		// Index 0 of calculateLength is the number of SMS segments the text needs. For example, 2
		// segments and 30 participants give "(60)" on the send-all button.
		int len = SmsMessage.calculateLength(message, false)[0];
		String st = getString(R.string.smsSendDialogTitle) + " (" + len + ")";
		String btnall = getString(R.string.smsSendDialogSendAll) + " ("
				+ (all * len) + ")";
		String btnnotanswered = getString(R.string.smsSendDialogSendNotAnswered)
				+ " (" + (notAnswered * len) + ")";
		// The GSM wording is the default; any gateway value other than SMSC or FASTSMS, including
		// the -2 default, keeps it.
		String texthowtosendmessage = getString(R.string.mailingEditInquiryHowToSend) + " " + getString(R.string.mailingEditInquirySendToGSM);
		if (howtosendmessage == MailingsProvider.MAILINGS_GATEWAY_SMSC){
			texthowtosendmessage = getString(R.string.mailingEditInquiryHowToSend) + " " + getString(R.string.mailingEditInquirySendToSMSC);
		}
        if (howtosendmessage == MailingsProvider.MAILINGS_GATEWAY_FASTSMS){
        	texthowtosendmessage = getString(R.string.mailingEditInquiryHowToSend) + " " + getString(R.string.mailingEditInquirySendToFASTSMS);
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());
		builder.setTitle(st)
				.setMessage(message + "\n\n" + texthowtosendmessage)
				.setPositiveButton(btnall,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent smsSenderService = new Intent(
										getSherlockActivity(),
										SmsSendService.class);
								// SEND_TO_EVERYBODY targets every participant of the mailing,
								// which matches the count shown on this button.
								smsSenderService.putExtra("send_type", SmsSendService.SEND_TO_EVERYBODY);
								smsSenderService.putExtra("mailing_id",
										mailingId);
								smsSenderService.putExtra("message", message);
								smsSenderService.putExtra("how_to_send", howtosendmessage);
								getSherlockActivity().startService(
										smsSenderService);
								dismiss();
							}
						})
				.setNeutralButton(btnnotanswered,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent smsSenderService = new Intent(
										getSherlockActivity(),
										SmsSendService.class);
								// SEND_TO_NO_ANSWER goes with the count of participants that have
								// not answered, which matches this button's total.
								smsSenderService.putExtra("send_type", SmsSendService.SEND_TO_NO_ANSWER);
								smsSenderService.putExtra("mailing_id",
										mailingId);
								smsSenderService.putExtra("message", message);
								smsSenderService.putExtra("how_to_send", howtosendmessage);
								getSherlockActivity().startService(
										smsSenderService);
								dismiss();
							}
						})
				.setNegativeButton(R.string.smsSendDialogSendCancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dismiss();
							}
						});
		// The event records the segment count, the total and not-answered participant counts, and
		// the full message text.
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Количество СМС в опросе", Integer.toString(len));
		articleParams.put("Участников опроса всего", Integer.toString(all));
		articleParams.put("Участников опроса неответивших", Integer.toString(notAnswered));
		articleParams.put("Текст опроса", message);
		FlurryAgent.logEvent("Параметры опроса",
				articleParams);
		FlurryAgent.onEndSession(getSherlockActivity());
		// The dialog is shown only after this method returns, so a button press happens after the
		// analytics session has already ended.
		return builder.create();
	}
}

package com.solvazo.smsutil.example;

import java.time.LocalDateTime;
import java.util.Arrays;

import com.solvazo.smsutil.SMSUtil;

/**
 * Sends one SMS the way a back-end program does.
 * Usage: SendExample <program> <numbers, comma-separated> <text> <subject>
 */
public class SendExample {

	public static void main(String[] args) {
		SMSUtil sms = new SMSUtil(args[0]);
		boolean status = sms.sendMessage(LocalDateTime.now().withNano(0).toString(), args[2], args[3], args[1]);
		System.out.println("Status: " + status);
		System.out.println("Message IDs: " + Arrays.toString(sms.getMessageIDs()));
		System.out.println("Responses: " + Arrays.toString(sms.getMessageResponses()));
	}
}

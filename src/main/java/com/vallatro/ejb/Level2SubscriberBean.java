package com.vallatro.ejb;

import java.util.ArrayList;

import javax.ejb.Stateless;

import ntp.level2.streamer.Level2StreamingController;

/**
 * Stateless bean behind Level2Subscriber, the start of the Level 2 streamer: it hands the
 * requested symbols to the streaming controller and returns the ones accepted.
 */
@Stateless
public class Level2SubscriberBean implements Level2Subscriber {

	/**
	 * Only parameterList is handed on. The accepted symbols are whatever list the controller
	 * returns.
	 */
	public ArrayList<String> subscribe(String ticker, Object[] parameterList) {
		return Level2StreamingController.getInstance().subscribe(parameterList);
	}
}

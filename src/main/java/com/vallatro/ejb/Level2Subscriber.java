/*
 * Remote EJB contract that subscribes to a ticker with parameters and returns strings.
 */
package com.vallatro.ejb;

import java.util.ArrayList;

import javax.ejb.Remote;

@Remote
public interface Level2Subscriber {
	
	public ArrayList<String> subscribe(String ticker, Object[] parameterList);
	
}

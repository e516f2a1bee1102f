/*
 * Serializable holder that pairs an arbitrary payload object with a label and priority, count and
 * extra integers; all fields are public and writable.
 */
package com.galsario.remote.bean;

import java.io.Serializable;

public class PayloadBean implements Serializable {
	public String	label		= null;
	public  Object	payload		= null;
	public  int		priority	= 0;
	public  int		count		= 0;
	public  int		extra       = 0;
	
	public PayloadBean(String label, int priority, int count, Object payload, int extra) {
		this.label = label; 
		this.priority = priority;
		this.count = count;
		this.payload = payload;
		this.extra = extra;
	}
	
	public PayloadBean() {
	}
}

/*
 * Holds one server call: an action name, ordered arguments that TransServer sends as Arg1..ArgN in
 * list order, the device's Android release as the client OS, and the creation time; the
 * constructor fills in the last two.
 */
package com.renrolin.huitailangstory.control;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class RequestPacket implements Serializable {
	private static final long serialVersionUID = 1L;

	public String action;
	public ArrayList<Object> arguments=new ArrayList<Object>();
	public String clientOS;
	public Date date;


	public RequestPacket() {
		clientOS = "Android " + Build.VERSION.RELEASE;
		date = new Date();
	}

	public void addArgument(Object value) {
		arguments.add(value);
	}
	
	public void clearItem(){
		arguments.clear();
	}
	
	public Object getArgument(int index)
	{
		return arguments.get(index);
	}

}

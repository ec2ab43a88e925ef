/*
 * Callback base for TransServer. A reply body arrives through the String onReceive, which parses
 * it as JSON and hands the tree to the Object onReceive; failures go to the abstract onError.
 * Downloads report chunks through onArriveSlice, and Stop sets a flag that the download loop
 * polls, after which onStop clears it.
 */
package com.renrolin.huitailangstory.control;

import java.io.IOException;
import java.util.EventListener;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class ResponseHandler implements EventListener {
	/**
	 * Polled by TransServer.Download before each chunk is delivered; it stays true until onStop
	 * resets it.
	 */
	public boolean callStop=false;
	public abstract void onError(Object sender, RequestPacket request, Exception e);

	public void onReceive(Object sender, RequestPacket request, Object result) {

	}

	/**
	 * Parses the body as JSON and passes the result to the Object overload; a parse error is
	 * printed and passed to onError.
	 */
	public void onReceive(Object sender, RequestPacket request,
			String responseJSON) {
		JSONParser parser = new JSONParser();
		try {
			Object obj = parser.parse(responseJSON);
			onReceive(sender, request, obj);
		} catch (ParseException pe) {
			
			System.err.println("position: " + pe.getPosition());
			System.err.println(pe);
			onError(sender, request, pe);
		}
	}
	public void onTimeout(Object sender, RequestPacket request)
	{
		
	}
	public void Stop()
	{
		callStop=true;
	}
	public void onStop(Object sender, RequestPacket request)
	{
		// Resetting the flag lets the same handler run another download.
		callStop=false;
	}
	public void onArriveSlice(Object sender,int contentLen,int index,int currentLen)
	{
		
	}
	public void onArriveSlice(Object sender,int contentLen,int index,int currentLen,byte[] bf,int size) throws IOException
	{
		
	}
}

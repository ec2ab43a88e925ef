/*
 * Plain holder for a reply's error, raw HTML text and parsed result, all null until set.
 */
package com.renrolin.huitailangstory.control;

import com.renrolin.huitailangstory.model.ResponseError;

public class ResponsePacket {
	public ResponseError Error = null;
	public String ResponseHTML = null;
	public Object Result = null;
}

package com.renrolin.huitailangstory;

/**
 * The flow view a FlowIndicator follows; only its listener type is used.
 */
public class ViewFlow {
	public interface ViewSwitchListener {
	}
}

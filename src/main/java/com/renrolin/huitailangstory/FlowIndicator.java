/*
 * Contract for a ViewFlow indicator that follows scrolling and page switches.
 */
package com.renrolin.huitailangstory;

public abstract interface FlowIndicator extends ViewFlow.ViewSwitchListener
{
  public abstract void onScrolled(int h, int v, int oldh, int oldv);

  public abstract void setViewFlow(ViewFlow viewFlow);
}

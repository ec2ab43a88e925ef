/*
 * Plain data holder whose public fields default to empty strings and false.
 */
package com.renrolin.huitailangstory.model;

public class ADEntity {

    public boolean InZoom = false;
    public String Pic = "";
    public String Tag = "";
    public String Title = "";
    public String Url = "";

}

/*
 * Plain data holder of four public string fields, each defaulting to empty.
 */
package com.renrolin.huitailangstory.model;

public class Menu {

    public String Id = "";
    public String Info = "";
    public String Name = "";
    public String Url = "";

}

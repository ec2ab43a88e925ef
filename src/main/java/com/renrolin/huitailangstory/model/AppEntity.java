/*
 * Serializable data holder of four public string fields, each defaulting to an empty string.
 */
package com.renrolin.huitailangstory.model;

import java.io.Serializable;

public class AppEntity implements Serializable {

    public String Icon = "";
    public String Intro = "";
    public String Name = "";
    public String Url = "";

}

/*
 * Serializable data holder: its int fields default to zero, its strings to empty and hasChild to
 * false.
 */
package com.renrolin.huitailangstory.model;

import java.io.Serializable;

public class CategoryEntity implements Serializable {

    public String IconUrl = "";
    public boolean hasChild = false;
    public int id = 0;
    public int parentId = 0;
    public String title = "";
    public int total = 0;
    public int version = 0;

}

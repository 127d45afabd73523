/*
 * Plain data carrying an id string and an sfu flag.
 */
package com.veltania.irtc.model;

public class Hello {
    public String id;
    public boolean sfu;
}

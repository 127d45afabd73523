package com.veltania.irtc.model;

import java.util.List;

/**
 * One ICE server of the join response; Gson fills it, so it has no constructor.
 */
public class IceServer {
    public List<String> urls;
    public String username;
    public String credential;
}

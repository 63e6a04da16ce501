package com.obterel.javaclient;

/**
 * Where and as whom to connect: read from the configuration, overridden by launch arguments.
 */
public class LaunchParams {
    public String host;
    public String port;
    public String user;
    public String password;

    LaunchParams(String host, String port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }
}

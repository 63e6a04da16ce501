package com.obterel.javaclient;

/** One row of the server list. flags 0x8000 marks a local device reached through a redirector. */
public class ServerEntry {
    public String name;
    public String id;
    public int flags;
    public String ip;
    public String status;

    public ServerEntry(String name, String id, int flags, String ip, String status) {
        this.name = name;
        this.id = id;
        this.flags = flags;
        this.ip = ip;
        this.status = status;
    }
}

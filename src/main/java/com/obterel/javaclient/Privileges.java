package com.obterel.javaclient;

import java.util.HashSet;
import java.util.Set;

/** The privilege ids the device granted at login. */
public class Privileges {
    static final Set<Integer> granted = new HashSet<Integer>();

    public static boolean isGranted(int id) {
        return granted.contains(id);
    }
}

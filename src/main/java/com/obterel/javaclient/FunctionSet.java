package com.obterel.javaclient;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of function or feature ids: the ones the device reports at login, the features named in
 * the configuration, or the profile's. The callers ask it under the names they use.
 */
public class FunctionSet {
    final Set<Integer> ids = new HashSet<Integer>();

    public FunctionSet(String list) {
        for (String id : list.split("[,\\s]+"))
            if (id.length() > 0)
                ids.add(Integer.valueOf(id.trim()));
    }

    public boolean isSupported(int id) {
        return ids.contains(id);
    }

    public boolean isEnabled(int id) {
        return ids.contains(id);
    }

    public boolean supports(int id) {
        return ids.contains(id);
    }

    public boolean hasFunction(int id) {
        return ids.contains(id);
    }
}

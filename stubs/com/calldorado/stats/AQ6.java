// Stand-in for the caller-ID SDK's list of stat events; d() gives their ids.
package com.calldorado.stats;

import java.util.ArrayList;
import java.util.List;

import app.ads.StatEvent;

public class AQ6 extends ArrayList<StatEvent> {

    public List<Long> d() {
        List<Long> ids = new ArrayList<>();
        for (StatEvent event : this) {
            ids.add(event.getId());
        }
        return ids;
    }
}

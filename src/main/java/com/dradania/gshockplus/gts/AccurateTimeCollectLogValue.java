/*
 * Collects log items for one upload; AddLog appends an item and resets count to the list size.
 */
package com.dradania.gshockplus.gts;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class AccurateTimeCollectLogValue {
    public int count;
    public List<AccurateTimeCollectLogItem> logs = new ArrayList<>();

    public void AddLog(AccurateTimeCollectLogItem aItem) {
        logs.add(aItem);
        count = logs.size();
    }
}

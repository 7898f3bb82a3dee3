package com.obvalia.log;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogConfigTest {

    /** Types without their own config each get their own fallback values; one type's fallback does not change another's. */
    @Test
    public void fallbackPerTypeIsNotShared() throws Exception {
        List<LogConfig> configs = LogConfig.fromJsonArray(new JSONArray(
                "[{\"logtype\":0,\"strategy\":2,\"netcontrol\":2,\"rate\":100}]"));
        LogConfig alerts = LogConfig.select(configs, 3);
        LogConfig pages = LogConfig.select(configs, 7);
        assertEquals(1, alerts.getStrategy());
        assertEquals(0, pages.getStrategy());
        assertEquals(300, pages.getReportDelay());
        assertEquals(2, configs.get(0).getStrategy());
    }
}

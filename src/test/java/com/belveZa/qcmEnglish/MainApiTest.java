package com.belveZa.qcmEnglish;

import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainApiTest {
    private final String today = DateFormat.format("dd-MM-yyyy", new Date()).toString();

    @Test
    public void setResultQcmStoresTheScoreAndDisplaysIt() throws Exception {
        Page page = new Page();
        page.call("setResultQcm", "2", "7");
        assertEquals("javascript:displayResult([{\"id\":2,\"date\":\"" + today + "\",\"score\":7}]);", page.lastUrl());
    }
}

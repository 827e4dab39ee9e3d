package com.jalrono.mypnrlib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrono.mypnrlib.MyPNR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantTest {

    /** A typed PNR must be the whole text: ten digits for a train, five or six letters or digits for a flight. */
    @Test
    public void pnrFormatsMatchTheWholeText() {
        assertTrue(MyPNR.isTrainPNR("2401234567"));
        assertFalse(MyPNR.isTrainPNR("24012345678"));
        assertFalse(MyPNR.isTrainPNR("PNR 2401234567"));
        assertTrue(MyPNR.isFlightPNR("x7kq2m"));
        assertTrue(MyPNR.isFlightPNR("X7KQ2"));
        assertFalse(MyPNR.isFlightPNR("X7KQ2MZ"));
        assertFalse(MyPNR.isFlightPNR("X7-Q2M"));
    }
}

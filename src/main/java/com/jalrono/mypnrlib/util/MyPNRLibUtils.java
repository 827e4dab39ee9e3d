/*
 * Joins the backend base URL, the status page path from TrainPNRStatusHelper and the PNR, which is
 * appended without any encoding.
 */
package com.jalrono.mypnrlib.util;

import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;

public class MyPNRLibUtils {

    /**
     * The shared link is the backend's status page of the train PNR, e.g. base URL +
     * "/rest/trip/train/pnr_status?pnr=1234567890".
     */
    public static String getTrainTripShareUrl(String pnr) {
        return NetworkUtils.getBaseUrl() + TrainPNRStatusHelper.JALRONO_TRAIN_PNR_API_PAGE + pnr;
    }
}

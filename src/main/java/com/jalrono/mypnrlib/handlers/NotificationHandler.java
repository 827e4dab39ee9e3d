/*
 * Base type for the per-itinerary notification handlers, and the entry point that runs them.
 * handleChain builds fresh handler instances on each call. It runs the shared ones on every
 * itinerary in a fixed order, then the flight-only or train-only ones. The chain applies no filter
 * of its own; whether a handler acts is left to that handler.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;

import com.jalrono.lib.utils.AppInfo;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationHandler<T extends Itinerary> {

    public static final String TAG = NotificationHandler.class.getSimpleName();

    /**
     * Captured at construction; handlers also receive a context in handle, and StationAlarmHandler
     * uses both.
     */
    private Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    public abstract void handle(Context context, T itinerary);
    protected abstract boolean needsHandling(T itinerary);
    protected Context getContext() {
        return context;
    }

    /**
     * The itinerary must be a TravelItinerary, since the shared loop casts to it and would
     * otherwise throw ClassCastException.
     */
    public static <S extends Itinerary> void handleChain(Context context, S itinerary) {
        MyPNR myPNR = MyPNR.getInstance();
        List<NotificationHandler> handlerChain = new ArrayList<NotificationHandler>();
        handlerChain.add(new NewTripNotificationHandler(context));
        // Order matters: the delay handler writes the live board time onto the same object before
        // the hotel handler reads it.
        handlerChain.add(new DelayTripNotificationHandler(context));


        // The cab suggestion is added only when enabled and the package "com.jalrono.cabs" is not
        // installed.
        if(myPNR.isCabNotificationsEnabled() &&
                !AppInfo.isPackageInstalled(context, "com.jalrono.cabs")){
            handlerChain.add(new BookACabNotificationHandler(context));
        }

        // The optional handlers depend on MyPNR flags that are read again on each call.
        if(myPNR.isHotelNotificationsEnabled()){
            handlerChain.add(new HotelNotificationHandler(context));
        }

        for (NotificationHandler handler : handlerChain) {
            handler.handle(context, (TravelItinerary) itinerary);
        }

        // An itinerary that is neither a flight nor a train gets only the shared handlers.
        if (itinerary instanceof FlightItinerary) {
            List<NotificationHandler<FlightItinerary>> flightHandlerChain = new ArrayList<>();
            flightHandlerChain.add(new CheckinTripNotificationHandler(context));
            flightHandlerChain.add(new EticketTripNotificationHandler(context));
            for (NotificationHandler<FlightItinerary> handler : flightHandlerChain) {
                handler.handle(context, (FlightItinerary) itinerary);
            }
        }

        // Train trip handlers
        if (itinerary instanceof TrainItinerary) {
            List<NotificationHandler<TrainItinerary>> trainHandlerChain = new ArrayList<>();
            trainHandlerChain.add(new StatusTripNotificationHandler(context));
            trainHandlerChain.add(new StationAlarmHandler(context));

            for (NotificationHandler<TrainItinerary> handler : trainHandlerChain) {
                handler.handle(context, (TrainItinerary) itinerary);
            }
        }
    }

}

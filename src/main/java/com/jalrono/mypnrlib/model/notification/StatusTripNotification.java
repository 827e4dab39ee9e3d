/*
 * Builds a train-trip notification's subject and body from string resources chosen by its type;
 * status-change and chart-status bodies are formatted with the trip's PNR and status.
 */
package com.jalrono.mypnrlib.model.notification;

import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.util.ArrayList;
import java.util.List;

public class StatusTripNotification extends TripNotification<TrainItinerary> {

	@Override
	public String getSubject() {
		return getContext().getString(getNotifType().getSubject());
	}

	@Override
	public List<String> getBody() {
		List<String> body = new ArrayList<>();
		String template;
		switch (getNotifType()) {
		case STATUS_CHANGE_TRAIN:
			template = String.format(getContext().getString(getNotifType().getBody()), getTrip().getPnr(),
					getTrip().getStatus());
			break;
		case CHART_STATUS_TRAIN:
			template = String.format(getContext().getString(getNotifType().getBody()), getTrip().getPnr(),
					getTrip().getStatus());
			break;
		default:
			template = getContext().getString(getNotifType().getBody());
		}
		// Each newline-separated line of the template becomes one body line, and two or more lines
		// make send use the expanded view.
		String[] tokens = template.split("\\n");
		for (int i = 0; i < tokens.length; i++) {
			body.add(tokens[i]);
		}

		return body;
	}
}

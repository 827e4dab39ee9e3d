/*
 * Binds a mixed list of trip rows (a "no upcoming trips" placeholder, collapsible section headers
 * and travel itineraries) into a single shared row layout. getView inflates pnr_row_trip once per
 * recycled view and caches its children in a holder. On each bind it shows the one section that
 * fits the item's subtype and hides the others. Headers and trips carry one-shot flags that the
 * caller sets before a redraw: getView plays an animation once, then clears the flag, so later
 * binds draw the static state. Trips in menu mode offer share, soft delete and back, and delete
 * and back post the trips-updated broadcast. Train rows also query the alarm database and lay out
 * passenger statuses in one of two tables.
 */
package com.jalrono.mypnrlib.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.fragment.FlightPnrDetailFragment;
import com.jalrono.mypnrlib.fragment.TrainPnrDetailFragment;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.PNRStatusEnum;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TripListAdapter extends ArrayAdapter<TripListAdapter.Item> {

	public final String TAG = TripListAdapter.class.getSimpleName();

	/**
	 * Sizes table1StatusArray and bounds the loop that fills it, matching the six status cells
	 * status0 to status5. On the table1 path, passengers past the sixth are not shown.
	 */
	private final int MAX_PAX_COUNT = 6;

	// Current rotation of the header arrow, kept between 0 and 359 degrees
	private int rotationAngle = 0;
	
	/**
	 * Marker base for list entries; it carries no data, and getView picks what to draw by testing
	 * which of the three subclasses below an entry is.
	 */
	public static abstract class Item {
	}

	/**
	 * Placeholder entry that makes the row show only the no-upcoming-trips label.
	 */
	public static class NoUpcomingItem extends Item {

	}

	/**
	 * Section header row; expanded picks the static arrow image, and isFromHeaderClick asks for a
	 * one-time rotation instead.
	 */
	public static class TravelHeader extends Item {
		private String header;
		private boolean expanded;
		/**
		 * One-shot request: when true, getView animates the arrow by 180 degrees and resets this
		 * to false, so the next bind of the same header uses the static image for expanded.
		 */
		private boolean isFromHeaderClick;

		public boolean isFromHeaderClick() {
			return isFromHeaderClick;
		}

		public void setFromHeaderClick(boolean isFromHeaderClick) {
			this.isFromHeaderClick = isFromHeaderClick;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}
	}

	/**
	 * One itinerary row, which is either in normal mode (trip details) or in menu mode (share,
	 * delete and back buttons in place of the details).
	 */
	public static class TravelItem extends Item {

		/**
		 * Chooses which of the two panels getView shows for this trip.
		 */
		private boolean isMenuMode = false;

		/**
		 * One-shot request to slide between the panels rather than switch at once; getView clears
		 * it after starting the slides.
		 */
		private boolean isFromItemLongClick = false;

		public boolean isFromItemLongClick() {
			return isFromItemLongClick;
		}

		public void setIsFromItemLongClick(boolean isFromItemLongClick) {
			this.isFromItemLongClick = isFromItemLongClick;
		}

		public boolean isMenuMode() {
			return isMenuMode;
		}

		public void setIsMenuMode(boolean isMenuMode) {
			this.isMenuMode = isMenuMode;
		}

		private TravelItinerary itinerary;

		public TravelItinerary getItinerary() {
			return itinerary;
		}

		public void setItinerary(TravelItinerary itinerary) {
			this.itinerary = itinerary;
		}

		/**
		 * Caches the child views of one inflated pnr_row_trip, so findViewById runs once per new
		 * row view rather than on every bind. All item types share it because they share the
		 * layout, and each bind sets the visibility of every section it uses.
		 */
		static class TravelItemViewHolder {

			TextView tvTripTitle;

			ImageView trainIconView;

			ImageView ivHeaderArrow;

			ImageView flightIconView;

			TextView tvPreviousTripsLabel;

			View progressSpinner;

			TextView carrierNameTextView;

			TextView carrierNoTextView;

			TextView dateTextView;

			LinearLayout llMainView;

			LinearLayout llMenuView;

			/**
			 * Holds MAX_PAX_COUNT cells for the general passenger table; table2StatusArray holds
			 * four cells and is used only when a train trip has exactly four passengers.
			 */
			TextView[] table1StatusArray;

			TextView[] table2StatusArray;

			ImageView ivPax;

			TextView statusFill;

			TableLayout table1Layout;

			TableLayout table2Layout;

			TableRow table1Row;

			ImageView ivAlarm;

			ImageView ivIxibookIcon;

			TextView bookingStatusTextView;

			TextView tvNoUpcomingTrips;

			LinearLayout llHeaderLayout;

			ImageButton shareAction;

			ImageButton deleteAction;

			ImageButton backAction;

		}
	}

	/**
	 * The list given to the constructor, also passed to the superclass; getList returns this same
	 * reference as a raw List.
	 */
	private List<Item> datalist;

	private Context context;

	public TripListAdapter(Context context, List<Item> list) {
		// Resource id 0 is passed because getView is overridden, so the superclass's own
		// item-layout binding is not used.
		super(context, 0, list);
		datalist = list;
		this.context = context;
	}

	/**
	 * Returns the backing list, so changes made through it are seen by this adapter's getItem and
	 * getCount.
	 */
	public List getList() {
		return datalist;
	}

	/**
	 * Reuses convertView when given and binds one of three looks to it by item subtype. Because a
	 * recycled view may last have shown another subtype, each branch resets the visibility of the
	 * sections it depends on.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		TravelItem.TravelItemViewHolder viewHolder;

		if (convertView == null) {
			// First use of a row view: inflate the layout, look up every child once and store the
			// holder with setTag so later binds can fetch it.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.pnr_row_trip, null);

			viewHolder = new TravelItem.TravelItemViewHolder();

			viewHolder.tvNoUpcomingTrips = (TextView) convertView.findViewById(R.id.tv_no_upcoming_view);
			viewHolder.llHeaderLayout = (LinearLayout) convertView.findViewById(R.id.ll_header_layout);
			viewHolder.tvPreviousTripsLabel = (TextView) convertView.findViewById(R.id.tv_previous_trips_labels);
			viewHolder.ivHeaderArrow = (ImageView) convertView.findViewById(R.id.iv_list_header_arrow);

			viewHolder.llMainView = (LinearLayout) convertView.findViewById(R.id.ll_main_view);
			viewHolder.llMenuView = (LinearLayout) convertView.findViewById(R.id.ll_menu_view);
			viewHolder.tvTripTitle = (TextView) convertView.findViewById(R.id.tv_trip_title);
			viewHolder.trainIconView = (ImageView) convertView.findViewById(R.id.iv_train_type_icon);
			viewHolder.flightIconView = (ImageView) convertView.findViewById(R.id.iv_flight_type_icon);
			viewHolder.progressSpinner = convertView.findViewById(R.id.progress_spinner);
			viewHolder.statusFill = (TextView) convertView.findViewById(R.id.status_fill);
			viewHolder.carrierNameTextView = (TextView) convertView.findViewById(R.id.trip_carrier_name);
			viewHolder.carrierNoTextView = (TextView) convertView.findViewById(R.id.trip_carrier_no);
			viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.trip_date_list_view);
			viewHolder.ivPax = (ImageView) convertView.findViewById(R.id.iv_pax);
			viewHolder.table1Layout = (TableLayout) convertView.findViewById(R.id.tableLayout1);
			viewHolder.table1Row = (TableRow) convertView.findViewById(R.id.tableRow2);

			// The six cells of the general table, in passenger order.
			viewHolder.table1StatusArray = new TextView[MAX_PAX_COUNT];
			viewHolder.table1StatusArray[0] = (TextView) convertView.findViewById(R.id.status0);
			viewHolder.table1StatusArray[1] = (TextView) convertView.findViewById(R.id.status1);
			viewHolder.table1StatusArray[2] = (TextView) convertView.findViewById(R.id.status2);
			viewHolder.table1StatusArray[3] = (TextView) convertView.findViewById(R.id.status3);
			viewHolder.table1StatusArray[4] = (TextView) convertView.findViewById(R.id.status4);
			viewHolder.table1StatusArray[5] = (TextView) convertView.findViewById(R.id.status5);

			viewHolder.table2Layout = (TableLayout) convertView.findViewById(R.id.tableLayout2);
			// The four cells of the grid shown for exactly four passengers.
			viewHolder.table2StatusArray = new TextView[4];
			viewHolder.table2StatusArray[0] = (TextView) convertView.findViewById(R.id.t2_status0);
			viewHolder.table2StatusArray[1] = (TextView) convertView.findViewById(R.id.t2_status1);
			viewHolder.table2StatusArray[2] = (TextView) convertView.findViewById(R.id.t2_status2);
			viewHolder.table2StatusArray[3] = (TextView) convertView.findViewById(R.id.t2_status3);

			viewHolder.ivAlarm = (ImageView) convertView.findViewById(R.id.iv_alarm);
			viewHolder.ivIxibookIcon = (ImageView) convertView.findViewById(R.id.iv_ixibook_icon);
			viewHolder.bookingStatusTextView = (TextView) convertView.findViewById(R.id.tv_trip_booking_status);
			viewHolder.shareAction = (ImageButton) convertView.findViewById(R.id.ib_share_action);
			viewHolder.deleteAction = (ImageButton) convertView.findViewById(R.id.ib_delete_action);
			viewHolder.backAction = (ImageButton) convertView.findViewById(R.id.ib_back_action);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TravelItem.TravelItemViewHolder) convertView.getTag();
		}

		// Placeholder row: shows only the label and hides the header, main and menu panels that a
		// recycled view may still display.
		if (getItem(position) instanceof NoUpcomingItem) {
			viewHolder.tvNoUpcomingTrips.setVisibility(View.VISIBLE);
			viewHolder.tvNoUpcomingTrips.setTypeface(FontLoader.getFontRegular());
			viewHolder.tvNoUpcomingTrips.setOnClickListener(null);
			viewHolder.llMenuView.setVisibility(View.GONE);
			viewHolder.llHeaderLayout.setVisibility(View.GONE);
			viewHolder.llMainView.setVisibility(View.GONE);
		} else if (getItem(position) instanceof TravelHeader) {
			TravelHeader headerItem = (TravelHeader) getItem(position);
			viewHolder.tvNoUpcomingTrips.setVisibility(View.GONE);
			viewHolder.llHeaderLayout.setVisibility(View.VISIBLE);
			viewHolder.llMainView.setVisibility(View.GONE);
			viewHolder.llMenuView.setVisibility(View.GONE);
			viewHolder.tvPreviousTripsLabel.setTypeface(FontLoader.getFontRegular());
			// Animates from the adapter-wide angle to 180 degrees past it over 500 ms, then stores
			// the new angle mod 360. Example: starting at 0 it turns 0 to 180 and stores 180; the
			// next click turns 180 to 360 and stores 0. The angle is a single field shared by all
			// headers.
			if (headerItem.isFromHeaderClick()) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(viewHolder.ivHeaderArrow, "rotation", rotationAngle, rotationAngle + 180);
				anim.setDuration(500);
				anim.start();
				
				rotationAngle +=180;
				rotationAngle = rotationAngle % 360;
				headerItem.setFromHeaderClick(false);
			} else {
				if (headerItem.isExpanded()) {
					viewHolder.ivHeaderArrow.setImageResource(R.drawable.ic_arrow_up);
				} else {
					viewHolder.ivHeaderArrow.setImageResource(R.drawable.ic_arrow_down);
				}
			}

		} else if (getItem(position) instanceof TravelItem) {
			viewHolder.tvNoUpcomingTrips.setVisibility(View.GONE);
			viewHolder.llHeaderLayout.setVisibility(View.GONE);
			TravelItem trip = (TravelItem) getItem(position);

			final TravelItinerary itinerary = trip.getItinerary();

			// Entering menu mode. After a long click the panels slide; otherwise, such as on a
			// rebind or scroll, they switch at once. The end states match the slide helpers: menu
			// visible, main invisible.
			if (trip.isMenuMode()) {
				if (trip.isFromItemLongClick()) {
					slideViewInRight(viewHolder.llMenuView);
					slideViewOutLeft(viewHolder.llMainView);
					trip.setIsFromItemLongClick(false);
				} else {
					viewHolder.llMainView.setVisibility(View.INVISIBLE);
					viewHolder.llMenuView.setVisibility(View.VISIBLE);
				}
				convertView.setClickable(false);
				// Share is sent to the detail fragment for the itinerary's subtype; any other
				// subtype does nothing.
				viewHolder.shareAction.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (itinerary instanceof FlightItinerary) {
							FlightPnrDetailFragment.share(context, (FlightItinerary) itinerary);
						} else if (itinerary instanceof TrainItinerary) {
							TrainPnrDetailFragment.shareStatus(context, (TrainItinerary) itinerary);
						}
					}
				});

				// Delete is offered only for itineraries whose creation source is not IXIBOOK; for
				// those the button is hidden.
				if (Itinerary.CreationSource.IXIBOOK != itinerary.getCreationSource()) {
					viewHolder.deleteAction.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Soft delete: sets the deleted flag and writes the whole itinerary
							// back through the DAO for its subtype. A SQLException is printed, and
							// the broadcast and toast still follow.
							itinerary.setDeleted(true);

							try {
								if (itinerary instanceof FlightItinerary) {
									OrmDatabaseHelper.getInstance(context).getFlightItineraryDao().update((FlightItinerary) itinerary);
								} else if (itinerary instanceof TrainItinerary) {
									OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().update((TrainItinerary) itinerary);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}

							// LocalBroadcastManager keeps this intent inside the app process; it
							// tells listeners the trip list has changed.
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
							
							SuperToast superToast = SuperToast.create(context, "Trip Deleted",SuperToast.Duration.SHORT);
							superToast.show();
						}
					});
					viewHolder.deleteAction.setVisibility(View.VISIBLE);
				} else {
					viewHolder.deleteAction.setVisibility(View.GONE);
				}

				// Back slides the main panel in and the menu out, then posts the same
				// trips-updated broadcast. It does not change isMenuMode on the item itself.
				viewHolder.backAction.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						slideViewInLeft(viewHolder.llMainView);
						slideViewOutRight(viewHolder.llMenuView);
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
					}
				});
			} else {
				// Normal mode. A pending long-click flag here means the row is leaving menu mode,
				// so the slides run in reverse; otherwise the panels switch at once.
				if (trip.isFromItemLongClick()) {
					slideViewInLeft(viewHolder.llMainView);
					slideViewOutRight(viewHolder.llMenuView);
					trip.setIsFromItemLongClick(false);
				} else {
					viewHolder.llMenuView.setVisibility(View.GONE);
					viewHolder.llMainView.setVisibility(View.VISIBLE);
				}

				// Content is bound only when an itinerary is present. All binding sits in one try,
				// so an exception from any model getter is printed and the remaining views keep
				// what they held.
				if (itinerary != null) {
					try {

						// White background unless user data is still needed; both subtype branches
						// below set the background again.
						if (!itinerary.requiresUserData()) {

							viewHolder.llMainView.setBackgroundResource(R.drawable.pnr_selector_button_white);
						}

						viewHolder.tvTripTitle.setTypeface(FontLoader.getFontRegular());
						viewHolder.statusFill.setTypeface(FontLoader.getFontRegular());
						viewHolder.dateTextView.setTypeface(FontLoader.getFontRegular());

						// The journey date is set the same way for flights and trains.
						String dateToShow = itinerary.getJourneyDateStr();
						viewHolder.dateTextView.setText(dateToShow);
						// Flight row: hides the train-only views (passenger icon, both status
						// tables and the alarm icon), and the spinner is made invisible.
						if (itinerary instanceof FlightItinerary) {
							FlightItinerary flightTrip = (FlightItinerary) itinerary;

							viewHolder.flightIconView.setVisibility(View.VISIBLE);
							viewHolder.trainIconView.setVisibility(View.GONE);
							viewHolder.progressSpinner.setVisibility(View.INVISIBLE);
							viewHolder.ivPax.setVisibility(View.GONE);
							viewHolder.table1Layout.setVisibility(View.GONE);
							viewHolder.table2Layout.setVisibility(View.GONE);
							viewHolder.ivAlarm.setVisibility(View.GONE);

							// For IXIBOOK-sourced flights, a cancelled trip shows the booking
							// status text in place of the icon; other sources hide both.
							if (flightTrip.getCreationSource() == Itinerary.CreationSource.IXIBOOK) {
								if (itinerary.isCanceled()) {
									viewHolder.bookingStatusTextView.setVisibility(View.VISIBLE);
									viewHolder.ivIxibookIcon.setVisibility(View.GONE);
								} else {
									viewHolder.ivIxibookIcon.setVisibility(View.VISIBLE);
									viewHolder.bookingStatusTextView.setVisibility(View.GONE);
								}
							} else {
								viewHolder.ivIxibookIcon.setVisibility(View.GONE);
								viewHolder.bookingStatusTextView.setVisibility(View.GONE);
							}

							// For show info needed tag
							if (flightTrip.requiresUserData()) {

								viewHolder.llMainView.setBackgroundResource(R.drawable.trip_bg_info_needed);

								viewHolder.statusFill.setVisibility(View.VISIBLE);
								if (flightTrip.isReturn()) {
									viewHolder.tvTripTitle.setText(flightTrip.getPnr());
									FlightSegment currentSegment = flightTrip.getCurrentTripSegment();
									viewHolder.carrierNameTextView.setText(currentSegment.getAirlineName());
									viewHolder.carrierNameTextView.setTypeface(FontLoader.getFontRegular());
									viewHolder.carrierNoTextView.setTypeface(FontLoader.getFontSecondary());

									// Carrier number: airline code plus flight number when both
									// are non-empty, for example code "XY" and number "123" give
									// "XY123". With only the code it shows the code; otherwise the
									// text is cleared.
									if (StringUtils.isNotEmpty(currentSegment.getAirlineCode()) && StringUtils.isNotEmpty(currentSegment.getFlightNumber()))
										viewHolder.carrierNoTextView.setText(currentSegment.getAirlineCode() + currentSegment.getFlightNumber());
									else if (StringUtils.isNotEmpty(currentSegment.getAirlineCode()))
										viewHolder.carrierNoTextView.setText(currentSegment.getAirlineCode());
									else
										viewHolder.carrierNoTextView.setText(null);
								} else {
									// The title comes from the last onward segment's destination,
									// falling back to the PNR when that is null; the carrier comes
									// from the first segment. get(0) needs at least one onward
									// segment.
									List<FlightSegment> segments = flightTrip.getOnwardSegments();
									FlightSegment firstSegment = segments.get(0);
									FlightSegment lastSegment = segments.get(segments.size() - 1);

									if (lastSegment.getDestination() != null) {
										viewHolder.tvTripTitle.setText("Trip to " + lastSegment.getDestination());
									} else {
										viewHolder.tvTripTitle.setText(flightTrip.getPnr());
									}

									viewHolder.carrierNameTextView.setText(firstSegment.getAirlineName());
									viewHolder.carrierNameTextView.setTypeface(FontLoader.getFontRegular());
									viewHolder.carrierNoTextView.setTypeface(FontLoader.getFontSecondary());

									if (StringUtils.isNotEmpty(firstSegment.getAirlineCode()) && StringUtils.isNotEmpty(firstSegment.getFlightNumber()))
										viewHolder.carrierNoTextView.setText(firstSegment.getAirlineCode() + firstSegment.getFlightNumber());
									else if (StringUtils.isNotEmpty(firstSegment.getAirlineCode()))
										viewHolder.carrierNoTextView.setText(firstSegment.getAirlineCode());
									else
										viewHolder.carrierNoTextView.setText(null);
								}
							} else {

								// Complete flights use the onward segments whatever the trip type,
								// then restore the white background and hide the status fill
								// label.
								List<FlightSegment> segments = flightTrip.getOnwardSegments();
								FlightSegment firstSegment = segments.get(0);
								FlightSegment lastSegment = segments.get(segments.size() - 1);

								if (lastSegment.getDestination() != null) {
									viewHolder.tvTripTitle.setText("Trip to " + lastSegment.getDestination());
								} else {
									viewHolder.tvTripTitle.setText(flightTrip.getPnr());
								}

								viewHolder.carrierNameTextView.setText(firstSegment.getAirlineName());
								viewHolder.carrierNameTextView.setTypeface(FontLoader.getFontRegular());
								viewHolder.carrierNoTextView.setTypeface(FontLoader.getFontSecondary());

								if (StringUtils.isNotEmpty(firstSegment.getAirlineCode()) && StringUtils.isNotEmpty(firstSegment.getFlightNumber()))
									viewHolder.carrierNoTextView.setText(firstSegment.getAirlineCode() + firstSegment.getFlightNumber());
								else if (StringUtils.isNotEmpty(firstSegment.getAirlineCode()))
									viewHolder.carrierNoTextView.setText(firstSegment.getAirlineCode());
								else
									viewHolder.carrierNoTextView.setText(null);

								viewHolder.llMainView.setBackgroundResource(R.drawable.pnr_selector_button_white);
								viewHolder.statusFill.setVisibility(View.GONE);
							}

						} else if (itinerary instanceof TrainItinerary) {

							// Train row: sets the alarm icon, the type icons, the update spinner,
							// the title, the carrier and the passenger status tables.
							TrainItinerary trainTrip = (TrainItinerary) itinerary;

							try {
								// Shows the alarm icon when at least one row in the alarm table
								// has this trip's PNR in its pnr column. On a SQLException the
								// icon keeps its earlier visibility.
								if (!AlarmDatabaseHelper.getInstance(getContext()).getAlarmDao().queryBuilder().where().eq("pnr", trainTrip.getPnr()).query().isEmpty()) {
									viewHolder.ivAlarm.setVisibility(View.VISIBLE);
								} else {
									viewHolder.ivAlarm.setVisibility(View.GONE);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
							viewHolder.flightIconView.setVisibility(View.GONE);
							viewHolder.trainIconView.setVisibility(View.VISIBLE);
							viewHolder.ivPax.setVisibility(View.VISIBLE);
							viewHolder.ivIxibookIcon.setVisibility(View.GONE);
							viewHolder.bookingStatusTextView.setVisibility(View.GONE);
							// The spinner is visible while the trip is marked as being updated and
							// invisible otherwise, so it keeps its space in the row.
							if (trainTrip.isUnderUpdation()) {
								// spinner is animated
								viewHolder.progressSpinner.setVisibility(View.VISIBLE);
							} else {
								// spinner is stopped
								viewHolder.progressSpinner.setVisibility(View.INVISIBLE);
							}

							// Title fallback chain: embarkation city, then deboarding station
							// name, then deboarding station code, each after the localized trip_to
							// prefix.
							if (trainTrip.getTrainEmbarkCity() != null) {
								viewHolder.tvTripTitle.setText(context.getResources().getString(R.string.trip_to) + " " + trainTrip.getTrainEmbarkCity());
							} else if (trainTrip.getDeboardingStationName() != null) {
								viewHolder.tvTripTitle.setText(context.getResources().getString(R.string.trip_to) + " " + trainTrip.getDeboardingStationName());
							} else {
								viewHolder.tvTripTitle.setText(context.getResources().getString(R.string.trip_to) + " " + trainTrip.getDeboardingStationCode());
							}

							viewHolder.carrierNameTextView.setTypeface(FontLoader.getFontRegular());
							viewHolder.carrierNameTextView.setText(trainTrip.getTrainName());
							viewHolder.carrierNoTextView.setTypeface(FontLoader.getFontSecondary());
							viewHolder.carrierNoTextView.setText(trainTrip.getTrainNumber());

							viewHolder.statusFill.setVisibility(View.GONE);
							viewHolder.llMainView.setBackgroundResource(R.drawable.pnr_selector_button_white);

							// Copies the passengers into an ArrayList so they can be read by
							// index; their order is the iteration order of getPassengers.
							List<TrainPax> paxList = new ArrayList<TrainPax>(trainTrip.getPassengers());

							// Exactly four passengers use the four-cell grid. Any other count uses
							// the six-cell table, whose second row is shown only for more than
							// three passengers. Example: 2 passengers hide that row, fill cells 0
							// and 1 and hide cells 2 to 5; 5 passengers show the row, fill cells 0
							// to 4 and hide cell 5.
							if (paxList.size() == 4) {
								viewHolder.table1Layout.setVisibility(View.GONE);
								viewHolder.table2Layout.setVisibility(View.VISIBLE);
								for (int i = 0; i < 4; i++) {
									final TrainPax paxDetail = paxList.get(i);
									final PNRStatusEnum statusEnum = PNRStatusEnum.getStatus(paxDetail.getStatus());

									// The colour comes from the status enum's colour resource. A
									// status that maps to no enum leaves that cell as it was.
									if (statusEnum != null) {
										viewHolder.table2StatusArray[i].setVisibility(View.VISIBLE);
										viewHolder.table2StatusArray[i].setText(paxDetail.getStatusForListview());
										viewHolder.table2StatusArray[i].setTextColor(getContext().getResources().getColor(statusEnum.getColor()));
									}
								}
							} else {
								viewHolder.table2Layout.setVisibility(View.GONE);
								viewHolder.table1Layout.setVisibility(View.VISIBLE);
								if (paxList.size() > 3) {
									viewHolder.table1Row.setVisibility(View.VISIBLE);
								} else {
									viewHolder.table1Row.setVisibility(View.GONE);
								}

								// Cells past the passenger count are hidden, so a recycled row
								// shows no leftover statuses in them.
								for (int i = 0; i < MAX_PAX_COUNT; i++) {
									if (i < paxList.size()) {
										final TrainPax paxDetail = paxList.get(i);
										final PNRStatusEnum statusEnum = PNRStatusEnum.getStatus(paxDetail.getStatus());

										if (statusEnum != null) {
											viewHolder.table1StatusArray[i].setVisibility(View.VISIBLE);
											viewHolder.table1StatusArray[i].setText(paxDetail.getStatusForListview());
											viewHolder.table1StatusArray[i].setTextColor(getContext().getResources().getColor(statusEnum.getColor()));
										}
									} else {
										viewHolder.table1StatusArray[i].setVisibility(View.GONE);
									}
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Slides a view in from the right over a fixed 200 ms, overriding the resource's duration, and
	 * sets it VISIBLE when the animation ends. Used when entering menu mode.
	 */
	private void slideViewInRight(final View v) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(animation);
	}

	/**
	 * Slides a view out to the right in 200 ms and sets it INVISIBLE when done, keeping its layout
	 * space. Used when leaving menu mode.
	 */
	private void slideViewOutRight(final View v) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		v.startAnimation(animation);
	}

	/**
	 * Slides a view in from the left in 200 ms and sets it VISIBLE when done; it brings the main
	 * panel back.
	 */
	private void slideViewInLeft(final View v) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(animation);
	}

	/**
	 * Slides a view out to the left in 200 ms and sets it INVISIBLE when done; it moves the main
	 * panel aside when the menu opens.
	 */
	private void slideViewOutLeft(final View v) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		animation.setDuration(200);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		v.startAnimation(animation);
	}

}

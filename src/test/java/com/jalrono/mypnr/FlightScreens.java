/*
 * Helpers shared by the flight screen tests. They wait for work on other threads by stepping the
 * main looper until a condition holds. They find a fragment by type, drive an auto-completer
 * search and a calendar pick, and read the text of toast windows. Every helper that taps a view
 * idles the main looper afterwards, so the tap's effects have run when it returns.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnrlib.TripTestSupport.views;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.flight.AirlineAutoCompleterEntity;
import com.jalrono.mypnrlib.model.flight.AirportAutoCompleterEntity;
import com.squareup.timessquare.CalendarCellView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the flight screen tests share: waiting for loaders, the pickers, the SuperToasts on screen. */
final class FlightScreens {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FlightScreens() {
    }

    /**
     * Runs the main looper, its clock going forward (Picasso's threads wait on it), until the loaders
     * and downloads on their own threads have brought the condition about.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Bounded by 60 s of real time. Each pass moves the looper clock 100 ms, then sleeps 20 ms
        // so other threads can progress, giving at most about 500 passes.
        for (long end = System.currentTimeMillis() + 60000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that turned true late still passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Returns the first attached fragment of the given type, or null when there is none.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Types into an auto-completer and, once the search has answered with just the given code, taps it. */
    static void search(Fragment picker, String text, final String code) throws Exception {
        ((TextView) picker.getView().findViewById(R.id.cet_search_text)).setText(text);
        // Waits for exactly one result whose code matches, so stale or partial result lists from
        // earlier keystrokes are not tapped.
        final ListView results = (ListView) picker.getView().findViewById(R.id.lv_auto_completer);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return results.getCount() == 1 && code.equals(code(results.getAdapter().getItem(0)));
            }
        });
        shadowOf(results).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Anything that is not an airline entry is cast to an airport entry; an item of a third type
     * throws ClassCastException.
     */
    private static String code(Object result) {
        return result instanceof AirlineAutoCompleterEntity ? ((AirlineAutoCompleterEntity) result).getAirlineCode()
                : ((AirportAutoCompleterEntity) result).getAirportCode();
    }

    /** Picks, on the calendar screen, the first day after today. */
    static void pickTomorrow(Fragment calendar) {
        View root = calendar.getView();
        // Gives the calendar an exact 480 x 1600 px size and lays it out, so its cells have real
        // bounds before they are walked and clicked.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        boolean today = false;
        for (View view : views(root, new ArrayList<View>())) {
            if (view instanceof CalendarCellView) {
                CalendarCellView cell = (CalendarCellView) view;
                // today is set only after this check on the same cell, so the today cell is never
                // picked. The first later cell that is selectable and marked as current month is
                // tapped.
                if (today && cell.isSelectable() && cell.isCurrentMonth()) {
                    cell.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                today |= cell.isToday();
            }
        }
        // Reached when no cell after today qualifies, for example when no today cell was found at
        // all.
        throw new AssertionError("no day after today");
    }

    /** Texts of the SuperToasts showing now (each is a window of its own). */
    static List<String> superToasts() {
        // Idles first so toasts whose showing is still queued have windows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Only toast windows count; the activity's own window and dialogs are skipped.
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_TOAST) {
                continue;
            }
            // Each TextView in the window adds its own entry, so a toast with a title and a
            // message yields two texts.
            for (View view : views(root, new ArrayList<View>())) {
                if (view instanceof TextView) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
        }
        return texts;
    }
}

// Loaded by the web check-in page: hides the app's loader once the airline page has loaded.
if (window.jalronoEvents) { window.jalronoEvents.hideLoader(); }

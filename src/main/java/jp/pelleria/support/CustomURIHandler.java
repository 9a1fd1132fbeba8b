/*
 * Picks a handler for a URL, which callers can then ask whether it acts and run. handler() first
 * tries DefaultHandler, which claims only the empty string. It then tries
 * ExternalWebBrowserHandler, which claims URLs that contain the #start_web: marker and a part
 * after it that can be parsed. Any other URL falls back to DefaultHandler. canHandle() tells the
 * two apart: the fallback answers false and its run does nothing, while the browser handler
 * answers true and starts an ACTION_VIEW intent for the URI it parsed at construction.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class CustomURIHandler {
    //----------------------------------------------------------------------------------------------
    // public - factory

    public static Handler handler(String url) {
        if (DefaultHandler.matches(url)) {
            return new DefaultHandler();
        }

        if (ExternalWebBrowserHandler.matches(url)) {
            return new ExternalWebBrowserHandler(url);
        }

        return new DefaultHandler();
    }

    //----------------------------------------------------------------------------------------------
    // public - interface

    public interface Handler {
        /**
         * Static interface methods are not inherited, so the factory calls each handler's own
         * private matches() and never this one.
         */
        public static boolean matches(String url) {
            return false;
        }

        public boolean canHandle();

        public void run(Context context);
    }

    //----------------------------------------------------------------------------------------------
    // handler

    public static class ExternalWebBrowserHandler implements Handler {

        private static final String PATTERN = "#start_web:";

        private final Uri toOpenURI;

        private static boolean matches(String url) {
            return url.contains(PATTERN) && parseURI(url) != null;
        }

        ExternalWebBrowserHandler(String url) {
            toOpenURI = parseURI(url);
        }

        static Uri parseURI(String url) {
            String[] values = TextUtils.split(url, PATTERN);
            try {
                return Uri.parse(values[1]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void run(Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, toOpenURI);
            // NEW_TASK lets the view intent be started from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Failures such as no app able to view the URI are only logged, so run() returns
            // normally.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                String msg = e.getLocalizedMessage();
                Log.d("DGEG", "error: " + msg);
            }
        }

        @Override
        public boolean canHandle() {
            return true;
        }
    }


    public static class DefaultHandler implements Handler {

        private static boolean matches(String url) {
            return url.isEmpty();
        }

        @Override
        public boolean canHandle() {
            return false;
        }

        @Override
        public void run(Context context) {
        }

    }
}

/*
 * Two pure checks: shouldResume is true only when all six flags hold, and shouldRun needs
 * background, eula, linked and backgroundLocation but ignores fine and ready.
 */
package com.norlania.tracker;

final class StartPolicy {
    static boolean shouldResume(boolean background, boolean eula, boolean linked,
                                boolean fine, boolean backgroundLocation, boolean ready) {
        return background && eula && linked && fine && backgroundLocation && ready;
    }

    static boolean shouldRun(boolean background, boolean eula, boolean linked,
                             boolean backgroundLocation) {
        return background && eula && linked && backgroundLocation;
    }
}

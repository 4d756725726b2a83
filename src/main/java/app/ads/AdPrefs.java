package app.ads;

/**
 * Interstitial counters and load state, kept in memory for the process.
 */
public class AdPrefs {
    private static final Counters counters = new Counters();
    private static final LoadState loadState = new LoadState();

    public static Counters getCounters() {
        return counters;
    }

    public static LoadState getLoadState() {
        return loadState;
    }

    public static class Counters {
        private int requestedCount;
        private int shownCount;
        private int loadedCount;
        private int failedCount;

        public int getRequestedCount() {
            return requestedCount;
        }

        public void setRequestedCount(int requestedCount) {
            this.requestedCount = requestedCount;
        }

        public int getShownCount() {
            return shownCount;
        }

        public void setShownCount(int shownCount) {
            this.shownCount = shownCount;
        }

        public int getLoadedCount() {
            return loadedCount;
        }

        public void setLoadedCount(int loadedCount) {
            this.loadedCount = loadedCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public void setFailedCount(int failedCount) {
            this.failedCount = failedCount;
        }
    }

    public static class LoadState {
        private boolean loaded;

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }
}

// Stand-in for the caller-ID SDK's configs; f() is the section holding the four active-user
// timestamps, kept in memory.
package com.calldorado.configs;

public class Configs {
    private final Section section = new Section();

    public Section f() {
        return section;
    }

    public static class Section {
        private long dailyActive;
        private long monthlyActive;
        private long dailyInactive;
        private long monthlyInactive;

        public void N1(long timestamp) {
            dailyActive = timestamp;
        }

        public long a2() {
            return dailyActive;
        }

        public void P0(long timestamp) {
            monthlyActive = timestamp;
        }

        public long L0() {
            return monthlyActive;
        }

        public void W(long timestamp) {
            dailyInactive = timestamp;
        }

        public long D1() {
            return dailyInactive;
        }

        public void g0(long timestamp) {
            monthlyInactive = timestamp;
        }

        public long S() {
            return monthlyInactive;
        }
    }
}

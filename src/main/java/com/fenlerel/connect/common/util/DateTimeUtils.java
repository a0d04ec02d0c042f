/*
 * Builds named time ranges from the current clock, held as Period pairs of epoch milliseconds.
 * Each CommonPeriod constant has a display label. getAsPeriod computes its start and end at call
 * time from a fresh Calendar, relying on DateUtils.trimHours to cut a date back to midnight.
 * Period is a plain mutable holder with no check that start precedes end.
 */
package com.fenlerel.connect.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    public static enum CommonPeriod {

        currentMonth("Current month"),
        prevMonth("Previous month"),
        last30Days("Last 30 days"),
        upUntilNow("Up until now");


        private String label;

        private CommonPeriod(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }

        public final Period getAsPeriod() {
            Period period;
            Date startDate;
            Date endDate;

            // Uses the default time zone. Month periods start at midnight; last30Days keeps the
            // current time of day, so its start is not at midnight.
            Calendar cal = Calendar.getInstance();

            switch (this) {
                case currentMonth:
                    // Start is day 1 of this month at midnight; end is now.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // trimHours formats and reparses as yyyy-MM-dd, dropping the time of day in
                    // the default time zone.
                    cal.setTime(DateUtils.trimHours(cal.getTime()));
                    startDate = cal.getTime();
                    // A new Date is used rather than cal, since cal now holds midnight of day 1.
                    endDate = new Date();
                    period = new Period(startDate.getTime(), endDate.getTime());
                    break;
                case prevMonth:
                    // On 15 March, end is the last millisecond of February. Start then returns to
                    // 1 March at midnight and steps back to 1 February at midnight.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.setTime(DateUtils.trimHours(cal.getTime()));
                    cal.add(Calendar.MILLISECOND, -1);
                    endDate = cal.getTime();
                    cal.add(Calendar.MILLISECOND, 1);
                    cal.add(Calendar.MONTH, -1);
                    startDate = cal.getTime();
                    period = new Period(startDate.getTime(), endDate.getTime());
                    break;
                case last30Days:
                    // Example: called at 14:00 on 31 March, start is 1 March at 14:00. End is
                    // taken afterwards, so the span can exceed 30 days by a few milliseconds.
                    cal.add(Calendar.DATE, -30);
                    startDate = cal.getTime();
                    endDate = new Date();
                    period = new Period(startDate.getTime(), endDate.getTime());
                    break;
                case upUntilNow:
                    // A start of 0 is the epoch itself, so the range covers all times up to now.
                    period = new Period(0, new Date().getTime());
                    break;
                // Unreachable for the four constants, yet needed so that period is definitely
                // assigned before the return.
                default:
                    period = null;
            }

            return period;
        }
    }

    public static class Period {

        private long start;
        private long end;

        /**
         * Leaves both bounds at 0 until the setters fill them in.
         */
        public Period() {
        }

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public Date getStartAsDate() {
            return new Date(getStart());
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getEnd() {
            return end;
        }

        public Date getEndAsDate() {
            return new Date(getEnd());
        }

        public void setEnd(long end) {
            this.end = end;
        }
    }

}

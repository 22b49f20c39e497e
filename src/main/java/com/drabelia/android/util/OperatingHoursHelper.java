package com.drabelia.android.util;

import java.util.Calendar;

/**
 * operating_days is read Monday first: index 0 is Monday and index 6 is Sunday. It must hold at
 * least 7 entries.
 */
public class OperatingHoursHelper {

    private OperatingHoursHelper(){}

    public static boolean isDuringOperatingHours(Calendar check_date, PrefsHelper prefs){
        return isDuringOperatingHours(check_date,
                prefs.getOperatingAllDay(),
                prefs.getOperatingStartHour(),
                prefs.getOperatingStartMinute(),
                prefs.getOperatingEndHour(),
                prefs.getOperatingEndMinute(),
                prefs.getOperatingDays());
    }


    /**
     * Both ends are exclusive. With 08:00–17:00, 08:00:00.000 and 17:00:00.000 give false and
     * 08:00:00.001 gives true. The window is built on check_date's own day, so an end earlier than
     * the start never matches.
     */
    public static boolean isDuringOperatingHours(Calendar check_date, boolean all_day, int operating_start_hour, int operating_start_minute, int operating_end_hour, int operating_end_minute, boolean[] operating_days){

        // 0. First check it is a working day.
        if( !isWorkingDay(check_date, operating_days) ){
            return false;
        }

        // 1. Consider an all-day working day
        if( all_day ){
            return true;
        }
        else{

            // The checks work on clones so the caller's Calendar is not changed.
            Calendar start_date = (Calendar)check_date.clone();
            start_date.set(Calendar.HOUR_OF_DAY, operating_start_hour);
            start_date.set(Calendar.MINUTE, operating_start_minute);
            start_date.set(Calendar.SECOND, 0);
            start_date.set(Calendar.MILLISECOND, 0);

            Calendar end_date = (Calendar)check_date.clone();
            end_date.set(Calendar.HOUR_OF_DAY, operating_end_hour);
            end_date.set(Calendar.MINUTE, operating_end_minute);
            end_date.set(Calendar.SECOND, 0);
            end_date.set(Calendar.MILLISECOND, 0);


            // is check date later than start and before end ?
            if( check_date.after(start_date) && check_date.before(end_date) ){
                return true;
            }
        }

        // default
        return false;
    }


    public static NextEvent calculateNextEvent(Calendar check_date, PrefsHelper prefs){
        return calculateNextEvent(check_date,
                prefs.getOperatingAllDay(),
                prefs.getOperatingStartHour(),
                prefs.getOperatingStartMinute(),
                prefs.getOperatingEndHour(),
                prefs.getOperatingEndMinute(),
                prefs.getOperatingDays());
    }


    /**
     * Returns the next operating boundary: startEvent true when work begins, false when it ends.
     * Returns null when no day is a working day. All-day boundaries fall at midnight. With Mon–Fri
     * all day, Wednesday 10:00 gives Saturday 00:00 as an end, and Saturday 10:00 gives Monday
     * 00:00 as a start.
     */
    public static NextEvent calculateNextEvent(Calendar check_date, boolean all_day, int operating_start_hour, int operating_start_minute,
                                               int operating_end_hour, int operating_end_minute, boolean[] operating_days){

        // ----------------- All day -----------------
        if( all_day ){

            Calendar use_date = (Calendar)check_date.clone();

            // 1. If we start on a non-working day then move it on by the now number of days until it is on a day that is allowed.
            if( !isWorkingDay(use_date, operating_days) ){
                for( int i=0; i<7; i++ ){
                    use_date.add(Calendar.DATE, 1);

                    // have we found a working day that we are about to start working on ?
                    if( isWorkingDay(use_date,operating_days) ){
                        use_date.set(Calendar.HOUR_OF_DAY,0);
                        use_date.set(Calendar.MINUTE,0);
                        use_date.set(Calendar.SECOND,0);
                        use_date.set(Calendar.MILLISECOND,0);

                        NextEvent next_event = new NextEvent();
                        next_event.at = use_date;
                        next_event.startEvent = true;
                        return next_event;
                    }
                }
            }
            else{
                // 2. We start on a working day.
                // 2.a. Check if we are on a 7 day working week so just start working on the next day
                if( operating_days[0] && operating_days[1] && operating_days[2] && operating_days[3] && operating_days[4] && operating_days[5] && operating_days[6] ){

                    // add one day onto the use date then move the time back to 12am.
                    use_date.add(Calendar.DATE, 1);
                    use_date.set(Calendar.HOUR_OF_DAY,0);
                    use_date.set(Calendar.MINUTE,0);
                    use_date.set(Calendar.SECOND,0);
                    use_date.set(Calendar.MILLISECOND,0);

                    NextEvent next_event = new NextEvent();
                    next_event.at = use_date;
                    next_event.startEvent = true;
                    return next_event;
                }
                else{
                    // 2.b. We do not work every day of the week, so keep moving forward day by day, when we reach a non-working day quit this loop.
                    for( int i=0; i<7; i++ ){
                        use_date.add(Calendar.DATE, 1);

                        // have we reached a non-working day yet ?
                        if(!isWorkingDay(use_date, operating_days)){
                            use_date.set(Calendar.HOUR_OF_DAY,0);
                            use_date.set(Calendar.MINUTE,0);
                            use_date.set(Calendar.SECOND,0);
                            use_date.set(Calendar.MILLISECOND,0);

                            NextEvent next_event = new NextEvent();
                            next_event.at = use_date;
                            next_event.startEvent = false;
                            return next_event;
                        }
                    }

                }
            }
        }
        else{
            // ----------------- Fixed hours -----------------

            //1. Walk forward day by day looking for the next start or end time that has not yet passed.
            Calendar use_date = (Calendar)check_date.clone();

            // Checks today plus the next seven days. With only Monday working and its hours
            // already passed on a Monday, the eighth pass reaches next Monday's start.
            for( int i=0; i<8; i++ ){

                if( isWorkingDay(use_date,operating_days) ){

                    // 1st check we have passed the start time, if not, can we do today ?
                    Calendar check_start = (Calendar)use_date.clone();
                    check_start.set(Calendar.HOUR_OF_DAY,   operating_start_hour);
                    check_start.set(Calendar.MINUTE,        operating_start_minute);
                    check_start.set(Calendar.SECOND,        0);
                    check_start.set(Calendar.MILLISECOND,   0);
                    // Strictly before, so a time exactly at the start yields the end event, and a
                    // time exactly at the end moves on to a later day.
                    if( check_date.before(check_start) ){
                        NextEvent next_event = new NextEvent();
                        next_event.at = check_start;
                        next_event.startEvent = true;
                        return next_event;
                    }

                    // 2nd check if the end date has also not yet passed.
                    Calendar check_end = (Calendar)use_date.clone();
                    check_end.set(Calendar.HOUR_OF_DAY,   operating_end_hour);
                    check_end.set(Calendar.MINUTE,        operating_end_minute);
                    check_end.set(Calendar.SECOND,        0);
                    check_end.set(Calendar.MILLISECOND,   0);
                    if( check_date.before(check_end) ){
                        NextEvent next_event = new NextEvent();
                        next_event.at = check_end;
                        next_event.startEvent = false;
                        return next_event;
                    }
                }


                // if we have not been able to start working today. Let's skip to tomorrow.
                use_date.add(Calendar.DATE, 1);
            }

        }

        // default
        return null;
    }

    /**
     * Maps Calendar's Sunday-first DAY_OF_WEEK onto the Monday-first array. The final false is
     * reached only for a value outside the seven weekdays.
     */
    public static boolean isWorkingDay(Calendar cal, boolean[] working_days){

        switch( cal.get(Calendar.DAY_OF_WEEK) ){
            case Calendar.MONDAY:
                return working_days[0];
            case Calendar.TUESDAY:
                return working_days[1];
            case Calendar.WEDNESDAY:
                return working_days[2];
            case Calendar.THURSDAY:
                return working_days[3];
            case Calendar.FRIDAY:
                return working_days[4];
            case Calendar.SATURDAY:
                return working_days[5];
            case Calendar.SUNDAY:
                return working_days[6];
        }
        return false;
    }


    /**
     * Holds the time of the boundary and whether operating hours start (true) or end (false)
     * there.
     */
    public static class NextEvent{
        public Calendar at;
        public boolean startEvent;
    }
}

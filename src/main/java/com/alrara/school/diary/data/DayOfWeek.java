/*
 * Converts between weekday constants with Russian names and two numbering schemes, Calendar's own
 * and a Monday-based index, and gives each day a full and a two-letter display name. Undefined is
 * the fallback for any number outside either scheme, with an empty short name and a placeholder
 * full name.
 */
package com.alrara.school.diary.data;

import java.util.Calendar;

public enum DayOfWeek {
    Понедельник {
        @Override
        public String toShortString() {
            return "Пн";
        }
    },
    Вторник {
        @Override
        public String toShortString() {
            return "Вт";
        }
    },
    Среда {
        @Override
        public String toShortString() {
            return "Ср";
        }
    },
    Четверг {
        @Override
        public String toShortString() {
            return "Чт";
        }
    },
    Пятница {
        @Override
        public String toShortString() {
            return "Пт";
        }
    },
    Суббота {
        @Override
        public String toShortString() {
            return "Сб";
        }
    },
    Воскресенье {
        @Override
        public String toShortString() {
            return "Вс";
        }
    },
    /**
     * Returned by both factory methods for unknown numbers, so callers get a value instead of
     * null.
     */
    Undefined {
        @Override
        public String toShortString() {
            return "";
        }
    }
    ;

    public abstract String toShortString();

    @Override
    public String toString() {
        // The default branch is reached only by Undefined, since each of the seven days has its
        // own case.
        switch (this) {
            case Понедельник:
                return "Понедельник";
            case Вторник:
                return "Вторник";
            case Среда:
                return "Среда";
            case Четверг:
                return "Четверг";
            case Пятница:
                return "Пятница";
            case Суббота:
                return "Суббота";
            case Воскресенье:
                return "Воскресенье";
            default:
                return "Несущ. день недели";

        }
    }

    /**
     * Calendar counts from Sunday as 1, so 2 gives Понедельник and 1 gives Воскресенье; any other
     * value gives Undefined.
     */
    public static DayOfWeek fromCalendar(Calendar calendar){
        switch (calendar.get(Calendar.DAY_OF_WEEK)){
            case 1:
                return Воскресенье;
            case 2:
                return Понедельник;
            case 3:
                return Вторник;
            case 4:
                return Среда;
            case 5:
                return Четверг;
            case 6:
                return Пятница;
            case 7:
                return Суббота;
            default:
                return Undefined;
        }
    }

    /**
     * Uses a Monday-based index, unlike fromCalendar: 0 is Понедельник, 6 is Воскресенье, and -1
     * or 7 give Undefined.
     */
    public static DayOfWeek fromInt(int day) {
        switch (day) {
            case 0:
                return Понедельник;
            case 1:
                return Вторник;
            case 2:
                return Среда;
            case 3:
                return Четверг;
            case 4:
                return Пятница;
            case 5:
                return Суббота;
            case 6:
                return Воскресенье;
            default:
                return Undefined;
        }
    }

}

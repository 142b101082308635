/*
 * Measures the time between two instants and renders it as relative text. init splits the
 * difference in seconds into years, months, days, hours, minutes and seconds, using fixed 30-day
 * months and 12-month years. Every formatter reads only those six fields, picking the largest
 * positive unit and sometimes one smaller unit. The static toString helpers and the one-argument
 * constructor measure up to DateTime.now(). The fields are set once in the constructor and nothing
 * changes them afterwards.
 */
package com.drabetix.clapplib;

import org.joda.time.DateTime;

public class DateSpanUtil {

    private int mYears;
    private int mMonths;
    private int mDays;
    private int mHours;
    private int mMinutes;
    private int mSeconds;

    public DateSpanUtil(DateTime start, DateTime end) {
        init(start, end);
    }

    public DateSpanUtil(DateTime aTimeToEvaluate) {
        init(aTimeToEvaluate, DateTime.now());
    }

    /**
     * Gives the short form; for example, 26 hours 3 minutes 4 seconds becomes "1d:2h".
     */
    public static String toString(DateTime start, DateTime end) {
        DateSpanUtil spanUtil = new DateSpanUtil(start, end);
        return spanUtil.getShortFriendlyTime();
    }

    public static String toString(DateTime start) {
        return toString(start, DateTime.now());
    }

    /**
     * Worked example: 93784 seconds gives 4 s (93784 % 60), then 1563 min gives 3 min, 26 h gives
     * 2 h, then 1 day, 0 months and 0 years. Months are 30 days and years 360 days, so 400 days
     * becomes 1 year, 1 month and 10 days. Division truncates toward zero, so sub-second
     * remainders are dropped.
     */
    private void init(DateTime start, DateTime end) {
        long diff = (end.getMillis() - start.getMillis()) / 1000;

        // For a negative span, where end is before start, the ternary keeps the negative value.
        // The fields then end up zero or negative, and no formatter treats them as positive.
        mSeconds = (int) (diff >= 60 ? diff % 60 : diff);
        diff /= 60;

        mMinutes = (int) (diff >= 60 ? diff % 60 : diff);
        diff /= 60;

        mHours = (int) (diff >= 24 ? diff % 24 : diff);
        diff /= 24;

        mDays = (int) (diff >= 30 ? diff % 30 : diff);
        diff /= 30;

        mMonths = (int) (diff >= 12 ? diff % 12 : diff);
        diff /= 12;

        mYears = (int) diff;
    }

    /**
     * Chooses date wording when the hour, minute and second fields are all zero, and time wording
     * otherwise. For example, exactly 48 hours gives "2 days ago".
     */
    private String getLongDisplayTime() {
        String timeStr;
        if (mHours == 0 && mMinutes == 0 && mSeconds == 0) {
            timeStr = getFriendlyDate();
        } else {
            timeStr = getFriendlyTime();
        }
        return timeStr;
    }

    /**
     * The second unit is shown only for small leading counts: months with up to 6 years, days with
     * up to 6 months, hours with up to 3 days, and minutes above 1 with any hours. "m" marks both
     * months and minutes, and the leading unit decides which. For example, "7m" is seven months,
     * while "2h:5m" has minutes. A zero or negative span gives "moments".
     */
    private String getShortFriendlyTime() {
        StringBuffer timeStr = new StringBuffer();

        if (mYears > 0) {
            timeStr.append(mYears).append("y");
            if (mYears <= 6) {
                if (mMonths > 0) {
                    timeStr.append(":").append(mMonths).append("m");
                }
            }
        } else if (mMonths > 0) {
            timeStr.append(mMonths).append("m");
            if (mMonths <= 6) {
                if (mDays > 0) {
                    timeStr.append(":").append(mDays).append("d");
                }
            }
        } else if (mDays > 0) {
            timeStr.append(mDays).append("d");
            if (mDays <= 3) {
                if (mHours > 0) {
                    timeStr.append(":").append(mHours).append("h");
                }
            }
        } else if (mHours > 0) {
            timeStr.append(mHours).append("h");
            if (mMinutes > 1) {
                timeStr.append(":").append(mMinutes).append("m");
            }
        } else if (mMinutes > 0) {
            timeStr.append(mMinutes).append("m");
        } else if (mSeconds > 0) {
            timeStr.append(mSeconds).append("s");
        } else {
            timeStr.append("moments");
        }
        return timeStr.toString();
    }

    /**
     * Works like the short time form but joins units with no separator and no size limit, for
     * example "1y2m". One day prints as "yesterday".
     */
    private String getShortFriendlyDate() {
        String displayDate;

        if (mYears == 0 && mMonths == 0 && mDays == 0) {
            displayDate = "today";
        } else {
            StringBuilder timeStr = new StringBuilder();

            if (mYears > 0) {
                timeStr.append(mYears).append("y");
                if (mMonths > 0) {
                    timeStr.append(mMonths).append("m");
                }
            } else if (mMonths > 0) {
                timeStr.append(mMonths).append("m");
                if (mDays > 0) {
                    timeStr.append(mDays).append("d");
                }
            } else if (mDays > 0) {
                if (mDays == 1) {
                    timeStr.append("yesterday");
                    return timeStr.toString();
                } else {
                    timeStr.append(mDays).append("d");
                }
            } else {
                timeStr.append("today");
            }
            displayDate = timeStr.toString();
        }
        return displayDate;
    }

    /**
     * Spells out the same unit choice as the short form, using singular words for a count of 1 and
     * appending " ago". With hours, minutes appear only when above 1 and are always plural. When
     * nothing larger is positive and seconds are 1 or less, including a zero or negative span, the
     * text is "1 second ago".
     */
    public String getFriendlyTime() {
        StringBuilder stringBuilder = new StringBuilder();

        if (mYears > 0) {
            if (mYears == 1) {
                stringBuilder.append("1 year");
            } else {
                stringBuilder.append(mYears).append(" years");
            }

            if (mYears <= 6) {
                if (mMonths > 0) {
                    if (mMonths == 1) {
                        stringBuilder.append(" 1 month");
                    } else {
                        stringBuilder.append(" ").append(mMonths).append(" months");
                    }
                }
            }
        } else if (mMonths > 0) {
            if (mMonths == 1) {
                stringBuilder.append("1 month");
            } else {
                stringBuilder.append(mMonths).append(" months");
            }

            if (mMonths <= 6) {
                if (mDays > 0) {
                    if (mDays == 1) {
                        stringBuilder.append(" 1 day");
                    } else {
                        stringBuilder.append(" ").append(mDays).append(" days");
                    }
                }
            }
        } else if (mDays > 0) {
            if (mDays == 1) {
                stringBuilder.append("1 day");
            } else {
                stringBuilder.append(mDays).append(" days");
            }

            if (mDays <= 3) {
                if (mHours > 0) {

                    if (mHours == 1) {
                        stringBuilder.append(" 1 hour");
                    } else {
                        stringBuilder.append(" ").append(mHours).append(" hours");
                    }
                }
            }
        } else if (mHours > 0) {
            if (mHours == 1) {
                stringBuilder.append("1 hour");
            } else {
                stringBuilder.append(mHours).append(" hours");
            }

            if (mMinutes > 1) {
                stringBuilder.append(" ").append(mMinutes).append(" minutes");
            }

        } else if (mMinutes > 0) {
            if (mMinutes == 1) {
                stringBuilder.append("1 minute");
            } else {
                stringBuilder.append(mMinutes).append(" minutes");
            }
        } else if (mSeconds > 1) {
            stringBuilder.append(mSeconds).append(" seconds");
        } else {
            stringBuilder.append("1 second");
        }

        stringBuilder.append(" ago");
        return stringBuilder.toString();
    }

    /**
     * Covers only years, months and days; the clock fields are ignored. Zero days gives "today"
     * and one day gives "yesterday", both returned without " ago". Otherwise the text reads like
     * "a year and 3 months ago".
     */
    private String getFriendlyDate() {
        String displayDate;
        if (mYears == 0 && mMonths == 0 && mDays == 0) {
            displayDate = "today";
        } else {
            StringBuilder sb = new StringBuilder();
            if (mYears > 0) {
                if (mYears == 1) {
                    sb.append("a year");
                } else {
                    sb.append(mYears).append(" years");
                }

                if (mYears <= 6) {
                    if (mMonths > 0) {
                        if (mMonths == 1) {
                            sb.append(" and a month");
                        } else {
                            sb.append(" and ").append(mMonths).append(" months");
                        }
                    }
                }
            } else if (mMonths > 0) {
                if (mMonths == 1) {
                    sb.append("a month");
                } else {
                    sb.append(mMonths).append(" months");
                }

                if (mMonths <= 6) {
                    if (mDays > 0) {

                        if (mDays == 1) {
                            sb.append(" and a day");
                        } else {
                            sb.append(" and ").append(mDays).append(" days");
                        }
                    }
                }
            } else if (mDays > 0) {
                if (mDays == 1) {
                    sb.append("yesterday");
                    return sb.toString();
                } else {
                    sb.append(mDays).append(" days");
                }
            } else {
                sb.append("less than a day");
            }

            sb.append(" ago");
            displayDate = sb.toString();
        }
        return displayDate;
    }
}

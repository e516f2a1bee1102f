package com.galsario.fulong.json;

/**
 * One access schedule slot of the computer list; times are "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class FulongScheduleServerJson {
    private Integer id;
    private String schedule_name;
    private String timeslot_name;
    private String start_time;
    private String end_time;

    public Integer getId() {
        return id;
    }

    public String getSchedule_name() {
        return schedule_name;
    }

    public String getTimeslot_name() {
        return timeslot_name;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }
}

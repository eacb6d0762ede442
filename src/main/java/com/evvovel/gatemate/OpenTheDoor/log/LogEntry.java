/*
 * Holds one log record for a gate and turns it into the JSON object that LogStore keeps. The
 * constructor sets the fields once, and only toJson reads them.
 */
package com.evvovel.gatemate.OpenTheDoor.log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a log record that is serialized to JSON
 */
public class LogEntry {
    String userId;
    long datetime;
    String logId;
    String reporterType;
    String sharedByPhone;
    String userRole;
    String note;
    String deviceSerial;
    String gatemateSerial;

    public LogEntry(String gatemateSerial, String deviceSerial, String userId, long datetime, String logId,
                    String reporterType, String note, String sharedByPhone, String userRole
    ) {
        this.gatemateSerial = gatemateSerial;
        this.deviceSerial = deviceSerial;
        this.userId = userId;
        this.datetime = datetime;
        this.logId = logId;
        this.reporterType = reporterType;
        this.note = note;
        this.sharedByPhone = sharedByPhone;
        this.userRole = userRole;
    }

    /**
     * Builds the object field by field, writing datetime as a string. userRole must be non-null,
     * because contains is called on it and only JSONException is caught. Other null fields leave
     * their key out, since org.json's put removes a key whose value is null.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("log_id", logId);
            json.put("datetime", datetime + "");

            json.put("reporter_type", reporterType);
            // For example, "local_admin" is sent as "admin", while "guest" is sent unchanged.
            json.put("user_role", userRole.contains("local") ? "admin" : userRole);
            // A null phone or the literal string "null" is sent as "-1".
            json.put("shared_by_user_phone", sharedByPhone == null || sharedByPhone.equals("null") ? "-1" : sharedByPhone);


            json.put("user_id", userId);
            json.put("gatemate_serial", gatemateSerial);
            json.put("device_serial", deviceSerial);

            json.put("description", note);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}

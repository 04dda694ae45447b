/*
 * Holds the settings of one SMS source and converts them to and from a JSON string. toString
 * writes the same keys that fromJSON reads, so new SMSProvider(p.toString()) rebuilds the same
 * field values.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSProvider implements Serializable
{
    public long ID;
    public String Name;
    public boolean Enabled;
    public String PhoneNumber;
    public String DateFormat;
    public String TimeFormat;
    public String DecimalSeparator;
    public String ThousandSeparator;

    /**
     * Sets the defaults for a new provider; ThousandSeparator stays null, so toString leaves it
     * out.
     */
    public SMSProvider()
    {
        Name = "";
        Enabled = true;
        PhoneNumber = "";
        DateFormat = "dd.MM.yyyy";
        TimeFormat = "HH:mm";
        DecimalSeparator = ".";
    }

    SMSProvider(JSONObject obj)
    {
        fromJSON(obj);
    }

    /**
     * If the text is not valid JSON, only the stack trace is printed, and the fields keep Java
     * defaults (null, false, 0) rather than the values of the no-argument constructor.
     */
    public SMSProvider(String s)
    {
        try {
            JSONObject obj = new JSONObject(s);
            fromJSON(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys id, name, phone, date_format and decimal_separator are required. A missing one
     * throws, which is caught here and leaves that field and all later ones unassigned. An absent
     * enabled reads as false, and an absent time_format becomes HH:mm.
     */
    private void fromJSON(JSONObject obj)
    {
        try
        {
            ID = obj.getLong("id");
            Name = obj.getString("name");
            Enabled = obj.has("enabled") && obj.getBoolean("enabled");
            PhoneNumber = obj.getString("phone");
            DateFormat = obj.getString("date_format");
            TimeFormat = obj.has("time_format")? obj.getString("time_format") : "HH:mm";
            DecimalSeparator = obj.getString("decimal_separator");
            ThousandSeparator = obj.has("thousand_separator")? obj.getString("thousand_separator") : null;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String toString()
    {
        JSONObject obj = new JSONObject();

        try {
            obj.put("id",    ID);
            obj.put("name",  Name);
            obj.put("enabled",  Enabled);
            obj.put("phone", PhoneNumber);
            obj.put("date_format", DateFormat);
            obj.put("time_format", TimeFormat);
            obj.put("decimal_separator", DecimalSeparator);
            if (ThousandSeparator != null)
                obj.put("thousand_separator", ThousandSeparator);
        } catch (JSONException e){e.printStackTrace();}

        return obj.toString();
    }
}

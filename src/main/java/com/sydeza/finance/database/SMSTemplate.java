/*
 * Holds one SMS parsing template of a provider and converts it to and from a JSON string. The
 * format and separator fields are optional overrides where null means not set. fromJSON maps an
 * absent key to null and toString omits null fields, so a null survives a round trip.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSTemplate implements Serializable
{
    public long ID;
    public long ProviderID;
    public int Type;
    public boolean Enabled;
    public String Text;
    public String DateFormat;
    public String TimeFormat;
    public String DecimalSeparator;
    public String ThousandSeparator;
    public String ExtraSeparator;
    public long TemplateID;

    /**
     * Text starts empty, not null; the format fields stay null and TemplateID stays 0.
     */
    public SMSTemplate()
    {
        Enabled = true;
        Text = "";
    }

    SMSTemplate(JSONObject obj)
    {
        fromJSON(obj);
    }

    /**
     * Invalid JSON only prints a stack trace and leaves Java defaults, so Enabled is false and
     * Text is null rather than the no-argument values.
     */
    public SMSTemplate(String s)
    {
        try {
            JSONObject obj = new JSONObject(s);
            fromJSON(obj);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The keys id, provider_id, type and template are required; a missing one throws, is caught
     * here, and leaves that field and all later fields unassigned.
     */
    private void fromJSON(JSONObject obj)
    {
        try
        {
            ID = obj.getLong("id");
            ProviderID = obj.getLong("provider_id");
            Type = obj.getInt("type");
            Text = obj.getString("template");
            // Unlike SMSProvider, an absent enabled key reads as true here.
            Enabled = !obj.has("enabled") || obj.getBoolean("enabled");
            DateFormat = obj.has("date_format")? obj.getString("date_format") : null;
            TimeFormat = obj.has("time_format")? obj.getString("time_format") : null;
            DecimalSeparator = obj.has("decimal_separator")? obj.getString("decimal_separator") : null;
            ThousandSeparator = obj.has("thousand_separator")? obj.getString("thousand_separator") : null;
            ExtraSeparator = obj.has("separator")? obj.getString("separator") : null;
            // An absent template_id becomes 0, and toString always writes it, so 0 comes back as
            // 0.
            TemplateID = obj.has("template_id")? obj.getLong("template_id") : 0;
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
            obj.put("id", ID);
            obj.put("provider_id", ProviderID);
            obj.put("enabled",  Enabled);
            obj.put("type", Type);
            obj.put("template", Text);
            if (DateFormat != null)
                obj.put("date_format", DateFormat);
            if (TimeFormat != null)
                obj.put("time_format", TimeFormat);
            if (DecimalSeparator != null)
                obj.put("decimal_separator", DecimalSeparator);
            if (ThousandSeparator != null)
                obj.put("thousand_separator", ThousandSeparator);
            if (ExtraSeparator != null)
                obj.put("separator", ExtraSeparator);
            obj.put("template_id", TemplateID);
        } catch (JSONException e){e.printStackTrace();}

        return obj.toString();
    }
}

/*
 * Holds one tracking event as a date plus nine string fields, and converts lists of events to and
 * from JSON array text. toJSON and fromJSON map each field to a key of the same name. Both use the
 * same UTC pattern as format and parse, so a list written by toJSON reads back through fromJSON,
 * except that the pattern drops milliseconds.
 */
package alretor.s3anywhere.client.s3design;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import alretor.transfer.client.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackEvent {
	
	 private static final String TAG = TrackEvent.class.getName();

	 /**
	  * The pattern has seconds precision and no zone suffix, and every formatter here forces UTC,
	  * so the text is UTC time without a marker. Example: a Date at 12:34:56.789 UTC is written as
	  * T12:34:56 and parses back with .000 milliseconds.
	  */
	 public static final String DTFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	 /**
	  * The date stays null until it is set, and the string fields default to empty. fromJSON keeps
	  * these defaults for any key that is absent or JSON null.
	  */
	 private Date TrackDateTime = null;
	 private String Uid = "";
 	 private String AppContext = "";
	 private String TrackAction = "";
	 private String TrackContext = "";
	 private String Attribute1 = "";
	 private String Attribute2 = "";
	 private String Attribute3 = "";
	 private String Attribute4 = "";
	 private String Attribute5 = "";
	 /** Getter/setters */
	 public String getAppContext() {
		return AppContext;
	}
	public void setAppContext(String appContext) {
		AppContext = appContext;
	}
	public Date getTrackDateTime() {
		return TrackDateTime;
	}
	public void setTrackDateTime(Date trackDateTime) {
		this.TrackDateTime = trackDateTime;
	}
	public String getUid() {
		return Uid;
	}
	public void setUid(String uid) {
		this.Uid = uid;
	}
	public String getTrackAction() {
		return TrackAction;
	}
	public void setTrackAction(String trackAction) {
		this.TrackAction = trackAction;
	}
	public String getTrackContext() {
		return TrackContext;
	}
	public void setTrackContext(String trackContext) {
		this.TrackContext = trackContext;
	}
	public String getAttribute1() {
		return Attribute1;
	}
	public void setAttribute1(String attribute1) {
		this.Attribute1 = attribute1;
	}
	public String getAttribute2() {
		return Attribute2;
	}
	public void setAttribute2(String attribute2) {
		this.Attribute2 = attribute2;
	}
	public String getAttribute3() {
		return Attribute3;
	}
	public void setAttribute3(String attribute3) {
		this.Attribute3 = attribute3;
	}
	public String getAttribute4() {
		return Attribute4;
	}
	public void setAttribute4(String attribute4) {
		this.Attribute4 = attribute4;
	}
	public String getAttribute5() {
		return Attribute5;
	}
	public void setAttribute5(String attribute5) {
		this.Attribute5 = attribute5;
	}
	/**
	 * A null or empty list gives an empty string; otherwise the result is a JSON array with one
	 * object per event. An event whose conversion throws, such as one with a null date, is logged
	 * and left out. So a list in which every event fails gives "[]".
	 */
	public static String toJSON(List<TrackEvent> events) 
	{
		
		String ret = "";
	
		SimpleDateFormat sdf = new SimpleDateFormat(DTFORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		if(events!=null && events.size()>0)
		{
			JSONArray array = new JSONArray();
			
			Iterator<TrackEvent> it2 = events.iterator();
			while(it2.hasNext())
			{
				TrackEvent event = (TrackEvent)it2.next();
				
				try
				{
					JSONObject item = new JSONObject();
					item.put("TrackDateTime", sdf.format(event.getTrackDateTime()));
					item.put("AppContext",  event.getAppContext());
					item.put("Uid",  event.getUid());
					item.put("TrackAction",  event.getTrackAction());
					item.put("TrackContext", event.getTrackContext());
					item.put("Attribute1", event.getAttribute1());
					item.put("Attribute2", event.getAttribute2());
					item.put("Attribute3", event.getAttribute3());
					item.put("Attribute4", event.getAttribute4());
					item.put("Attribute5", event.getAttribute5());
					array.put(item); 
				}
				catch(Exception ex)
				{
					LogHelper.d(TAG, ex.getMessage(), ex);
				}
			}
			ret = array.toString(); 
		}
		LogHelper.d(TAG, ret);
		return ret;
	}
	
	/**
	 * A null or empty string gives an empty list. Text that is not a JSON array, or an element
	 * that is not an object, throws out of the method because the cast runs before the try. An
	 * object whose date fails to parse is logged and dropped, and the other objects are still
	 * kept.
	 */
	public static List<TrackEvent> fromJSON(String jsonStr) throws Exception
	{
		List<TrackEvent> events = new ArrayList<TrackEvent>();
		if(jsonStr!=null && jsonStr.length()>0)
		{
			JSONArray array = new JSONArray(jsonStr);
			if(array!=null)
			{
				for(int i=0;i<array.length();i++)
				{	
					JSONObject m = (JSONObject) array.get(i);
					try
					{
						TrackEvent event = new TrackEvent();
						// isNull is true both for a missing key and for JSON null, so either case
						// leaves the field at its default.
						if(!m.isNull("TrackDateTime"))
						{
							event.setTrackDateTime(TrackEvent.parse(m.getString("TrackDateTime")));
						}
						if(!m.isNull("Uid"))
						{
							event.setUid(m.getString("Uid"));
						}
						if(!m.isNull("TrackAction"))
						{
							event.setTrackAction(m.getString("TrackAction"));
						}
						if(!m.isNull("TrackContext"))
						{
							event.setTrackContext(m.getString("TrackContext"));
						}
						if(!m.isNull("AppContext"))
						{
							event.setAppContext(m.getString("AppContext"));
						}
						if(!m.isNull("Attribute1"))
						{
							event.setAttribute1(m.getString("Attribute1"));
						}
						if(!m.isNull("Attribute2"))
						{
							event.setAttribute2(m.getString("Attribute2"));
						}
						if(!m.isNull("Attribute3"))
						{
							event.setAttribute3(m.getString("Attribute3"));
						}
						if(!m.isNull("Attribute4"))
						{
							event.setAttribute4(m.getString("Attribute4"));
						}
						if(!m.isNull("Attribute5"))
						{
							event.setAttribute5(m.getString("Attribute5"));
						}
						events.add(event);
					}
					catch(Exception ex)
					{
						LogHelper.e(TAG, "Cannot parse message: "+m.toString());
					}
				}
			}
		}
		return events;
		
	}
	/**
	 * format and parse form a pair: both use DTFORMAT in UTC with the US locale, so
	 * parse(format(d)) gives d cut to whole seconds.
	 */
	public static String format(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DTFORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}
	public static Date parse(String date) throws Exception
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DTFORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.parse(date);
	}
	
}

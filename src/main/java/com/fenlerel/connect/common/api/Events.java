/*
 * Declares the "events" commands, which receive client events as lists of EventBean, some with an
 * extra date, plus one that moves stored entries to a new push token. EventBean pairs a name with
 * a string-to-string payload and a date. Its apps helpers build the one-element list these
 * commands accept.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Zip;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Path("events")
public interface Events {

	@Command("log-events")
	@Description("Log events")
	Void logEvents(@Param("events") @Zip @Example({ "event1", "event2" }) List<EventBean> events);
	
	@Command("log-events-new")
	Void logEventsNew(@Param("date") Date date, @Param("events") @Zip @Example({ "event1", "event2" }) List<EventBean> events);
	
	@Command("log-events-with-push-queue")
	Void logEventsWithPushQueue(@Param("date") Date date, @Param("events") @Zip @Example({ "event1", "event2" }) List<EventBean> events);

	/**
	 * Only the old token is a parameter; per the description, the new one is read from the request
	 * header.
	 */
	@Command("change-push-token")
	@Description("When token regenerated, or updated - rename all entities with the new token, that is in the header")
	Void changePushToken(@Param("old-token") @Example("msc://0000001111122222") String oldPushToken);

	@Example("event")
	static public class EventBean {
		private String name;
		private Map<String, String> payload;
		private Date date;
		
		public EventBean() {
		}

		public EventBean(String name) {
			this.name = name;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Map<String, String> getPayload() {
			return payload;
		}

		public void setPayload(Map<String, String> payload) {
			this.payload = payload;
		}

		@Override
		public String toString() {
			// Joins the two with no separator: name "apps" with payload {apps=a;b} gives
			// "apps{apps=a;b}", and a null payload prints as "null".
			return name + payload;
		}

		public EventBean(String name, Map<String, String> payload, Date date) {
			this.name = name;
			this.payload = payload;
			this.date = date;
		}

		/**
		 * Varargs convenience that wraps the arguments in a list and defers to the List overload.
		 */
		public static List<EventBean> apps(String... apps) {
			return apps(Arrays.asList(apps));
		}

		/**
		 * Builds one "apps" event dated now, whose payload maps "apps" to the names joined by ';'.
		 * For example, ["mail","maps"] gives "mail;maps", and an empty list gives "". The HashMap
		 * is created here so the put below never meets a null payload.
		 */
		public static List<EventBean> apps(List<String> apps) {
			EventBean bean = new EventBean("apps", new HashMap<String, String>(), new Date());
			StringBuilder sb = new StringBuilder();
			for (String string : apps) {
				sb.append(sb.length() == 0 ? "" : ";");
				sb.append(string);
			}
			bean.getPayload().put("apps", sb.toString());
			// Arrays.asList returns a fixed-size list, so callers cannot add to the result.
			return Arrays.asList(bean);
		}
	}

}

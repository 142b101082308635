/*
 * Builds Gson instances that read and write java.util.Date and the Joda DateTime, LocalDateTime
 * and LocalDate types as strings, writing null as JSON null. getSharedInstance creates one
 * instance lazily on its first call and returns it afterwards, while getNewInstance builds a
 * separate one each time. Each adapter writes one ISO-style text form and reads it back, some
 * accepting wider input, and every deserializer returns null for JSON null.
 */
package com.drabetix.clapplib;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class GsonUtil {
    private static Gson sharedInstance;

    public static Gson getSharedInstance() {
        if(sharedInstance == null) {
            sharedInstance = getNewInstance();
        }
        return sharedInstance;
    }

    public static Gson getNewInstance() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
                .create();
    }

    private static class DateTimeTypeAdapter
            implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

        @Override
        public DateTime deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                throws JsonParseException {
            DateTime result = null;
            if (!json.isJsonNull()) {
                String dateString;
                try {
                    dateString = json.getAsString();
                } catch (UnsupportedOperationException e) {
                    return result;
                }
                try {
                    DateTimeFormatter parser = ISODateTimeFormat.dateTime();
                    result = parser.parseDateTime(json.getAsString());
                } catch (IllegalArgumentException e) {
                    try {
                        // date with MEDIUM date style
                        Date date = DateFormat.getDateInstance(DateFormat.MEDIUM,
                                Locale.getDefault())
                                .parse(dateString);
                        result = new DateTime(date.getTime());
                    } catch (ParseException e1) {}
                }
            }
            return result;
        }

        @Override
        public JsonElement serialize(DateTime dateTime,
                                     Type type,
                                     JsonSerializationContext context) {
            return dateTime == null ? JsonNull.INSTANCE
                    : new JsonPrimitive(ISODateTimeFormat.dateTime().print(dateTime));
        }
    }

    private static class LocalDateAdapter
            implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {
        @Override
        public LocalDate deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                throws JsonParseException {
            return json.isJsonNull() ? null
                    : ISODateTimeFormat.date().parseLocalDate(json.getAsString());
        }

        @Override
        public JsonElement serialize(
                LocalDate localDate,
                Type type,
                JsonSerializationContext context) {
            return localDate == null ? JsonNull.INSTANCE
                    : new JsonPrimitive(ISODateTimeFormat.date().print(localDate));
        }
    }

    private static class LocalDateTimeAdapter
            implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {

        @Override
        public LocalDateTime deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                throws JsonParseException {
            return json.isJsonNull() ? null
                    : ISODateTimeFormat.dateTimeParser().parseLocalDateTime(json.getAsString());
        }

        @Override
        public JsonElement serialize(
                LocalDateTime localDateTime,
                Type type,
                JsonSerializationContext context) {
            return localDateTime == null ? JsonNull.INSTANCE
                    : new JsonPrimitive(ISODateTimeFormat.dateTime().print(localDateTime));
        }
    }

    private static class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        /**
         * Both methods of this adapter share one SimpleDateFormat. It holds mutable parsing state,
         * which is why both methods are synchronized.
         */
        private final DateFormat dateTimeFormat;
        private DateTypeAdapter() {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Writes UTC without a zone marker or milliseconds, so milliseconds are lost on a
            // round trip.
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            dateTimeFormat.setTimeZone(tz);
        }


        @Override
        public synchronized JsonElement serialize(Date date,
                                                  Type type,
                                                  JsonSerializationContext jsonSerializationContext) {
            final JsonElement result;
            if (date == null) {
                result = JsonNull.INSTANCE;
            } else {
                String stringValue = dateTimeFormat.format(date);
                result = new JsonPrimitive(stringValue);
            }
            return result;
        }

        @Override
        public synchronized Date deserialize(final JsonElement json,
                                             Type type,
                                             JsonDeserializationContext jsonDeserializationContext) {
            Date result = null;
            if (!json.isJsonNull()) {
                String stringValue = json.getAsString();
                if (!TextUtils.isEmpty(stringValue)) {
                    try {
                        result = dateTimeFormat.parse(stringValue);
                    } catch (ParseException e) {
                    }
            }
            }
            return result;
        }
    }
}

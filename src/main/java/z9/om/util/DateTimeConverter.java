/*
 * Converts between joda DateTime and SQL Timestamp through epoch milliseconds, keeping null as
 * null both ways; no time zone is stored, so values read back get the default zone.
 */
package z9.om.util;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

/**
 * Stores a joda DateTime as a timestamp.
 */
@Converter
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {
	@Override
	public Timestamp convertToDatabaseColumn(DateTime attribute) {
		return attribute == null ? null : new Timestamp(attribute.getMillis());
	}

	@Override
	public DateTime convertToEntityAttribute(Timestamp dbData) {
		return dbData == null ? null : new DateTime(dbData.getTime());
	}
}

/*
 * Both directions apply the same rule, so once saved and reloaded an entity's Boolean is never
 * null, and the column never receives NULL.
 */
package z9.om.util;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a Boolean without nulls: null is written as false, and a NULL column reads as false.
 */
@Converter
public class NullSafeBooleanConverter implements AttributeConverter<Boolean, Boolean> {
	@Override
	public Boolean convertToDatabaseColumn(Boolean attribute) {
		return attribute != null && attribute;
	}

	@Override
	public Boolean convertToEntityAttribute(Boolean dbData) {
		return dbData != null && dbData;
	}
}

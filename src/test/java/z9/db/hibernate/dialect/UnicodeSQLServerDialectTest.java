/*
 * Checks that the dialect maps VARCHAR to nvarchar and BIT to bit, and that it pages with OFFSET
 * and FETCH.
 */
package z9.db.hibernate.dialect;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;

import org.hibernate.engine.spi.RowSelection;
import org.junit.jupiter.api.Test;

class UnicodeSQLServerDialectTest {

	@Test
	void mapsTextToUnicodeAndPagesWithOffsetFetch() {
		final UnicodeSQLServerDialect d = new UnicodeSQLServerDialect();
		assertEquals("nvarchar(255)", d.getTypeName(Types.VARCHAR, 255, 0, 0));
		assertEquals("bit", d.getTypeName(Types.BIT));
		final RowSelection page = new RowSelection();
		// First row 20 and max 10 rows are bound to the two placeholders, not written into the SQL
		// text.
		page.setFirstRow(20);
		page.setMaxRows(10);
		final String sql = d.getLimitHandler().processSql("select a from t order by a", page).toLowerCase();
		assertTrue(sql.contains("offset ? rows fetch next ? rows only"), sql);
	}
}

package z9.db.hibernate.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.SQLServer2012LimitHandler;

import z9.obfuscation.NoObfuscate;

/**
 * UnicodeSQLServerDialect<br>
 * Extends SQLServerDialect to use nvarchar instead of varchar
 */
@NoObfuscate
public class UnicodeSQLServerDialect extends SQLServerDialect {
	
	/**
	 * constructor
	 */
	public UnicodeSQLServerDialect() {
		super();
		
        // replace varchar with nvarchar
        registerColumnType( Types.BIT, "bit" );
        // Registered after super() so it replaces the parent's varchar mapping. Hibernate
        // substitutes the column length for $l, so a length of 255 gives nvarchar(255).
        registerColumnType( Types.VARCHAR, "nvarchar($l)" );
	}

	/* (non-Javadoc)
	 * @see org.hibernate.dialect.SQLServerDialect#getLimitHandler()
	 */
	@Override
	public LimitHandler getLimitHandler() {
		return new SQLServer2012LimitHandler();
	}

}

/*
 * Turns an ObjRef into a loaded persistent object through the Hibernate session given at
 * construction. Lookup is by ID when one is present, otherwise by UUID through DbFacade. Each way
 * of not finding an object ends in an UnresolvableObjRefException that carries the reference, so
 * resolve never returns null.
 */
package z9.meta.intermediate;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.db.DbFacade;
import z9.meta.ObjectModel;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Uuidable;

/**
 * Resolves ObjRef to POJO using the specified Hibernate session.
 */
@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class Session_ObjRefResolver implements ObjRefResolver
{
  private static final Logger logger = LogManager.getLogger(Session_ObjRefResolver.class);
  private final Session session;

  public Session_ObjRefResolver(@NonNull final Session session)
  {
    this.session = session;
  }

  @Override
  public Object resolve(final ObjectModel om, final ObjRef ref) throws UnresolvableObjRefException
  {
    if (logger.isTraceEnabled())  { logger.trace("Resolving " + ref); }
    // ID takes precedence: the UUID lookup runs only when id is null.
    if (ref.id == null)
    {
      if (ref.uuid != null)
      {
        final Object result = DbFacade.findByUuid(session, ref.clazz, ref.uuid);
        if (result == null)
        {
          final String msg = "Failed to get in session by UUID";
          throw new UnresolvableObjRefException(msg, ref);
        }
        return result;
      }
      else
      {
        final String msg = "No ID or UUID";
        throw new UnresolvableObjRefException(msg, ref);
      }
    }
    else
    {
      final Object result = session.get(ref.clazz, ref.id);
      if (result == null)
      {
        final String msg = "Failed to get in session";
        throw new UnresolvableObjRefException(msg, ref);
      }
      // With both ID and UUID set, the UUID is a consistency check. For example, a ref with id 7
      // and uuid A loads row 7; if row 7 holds uuid B the ref is rejected, while a null stored
      // UUID passes. The result is cast to Uuidable here, so the referenced class must implement
      // it.
      if (ref.uuid != null)
      {
        final String actualUuid = ((Uuidable)result).getUuid();
        if (actualUuid != null && !ref.uuid.equals(actualUuid))
        {
          // The message describes the loaded object through a new ObjRef built from it, so its
          // actual tag, UUID, name and external ID appear next to the requested ref.
          final String msg = "UUID mismatch " + "with object from session: " + new ObjRef(ref.clazz, result);
          throw new UnresolvableObjRefException(msg, ref);
        }
      }
      return result;
    }
  }
}

package z9.meta.intermediate;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.ExternallyIdentified;
import z9.om.IntUnique;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.Uuidable;
import z9.util.NullSafe;

/**
 * Reference to an object by class and ID, optionally carrying tag, UUID, name and external ID.
 * <p>
 * Equality and hash code depend only on class and ID.
 */
@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
public final class ObjRef<T> implements Serializable
{
  /**
   * Fields are public and the no-argument constructor leaves them all null, so clazz can be null
   * despite the checks in the other constructors. equals, hashCode and toString allow for that.
   */
  private static final long serialVersionUID = 1L;
  public Class<T>      clazz;
  public Serializable  id;
  public String        tag;
  public String        uuid;
  public String        name;
  public String        externalId;

  /**
   * Constructor.
   */
  public ObjRef()
  {
  }

  /**
   * Constructor.
   * @param clazz the object class
   * @param id the object ID
   * @throws NullPointerException if clazz
   *         is null
   */
  public ObjRef(@NonNull final Class<T> clazz, final Serializable id)
  {
    if (clazz == null)  { throw new NullPointerException("clazz"); }
    this.clazz = clazz;
    this.id = id;
    this.tag = null;
    this.uuid = null;
    this.name = null;
    this.externalId = null;
  }

  /**
   * Constructor.
   * @param clazz the object class
   * @param id the object ID
   * @param tag the tag
   * @throws NullPointerException if clazz
   *         is null
   */
  public ObjRef(@NonNull final Class<T> clazz, final Serializable id, final String tag)
  {
    if (clazz == null)  { throw new NullPointerException("clazz"); }
    this.clazz = clazz;
    this.id = id;
    this.tag = tag;
    this.uuid = null;
    this.name = null;
    this.externalId = null;
  }

  /**
   * Constructor.
   * @param clazz the object class
   * @param id the object ID
   * @param tag the tag
   * @param uuid the universal ID
   * @throws NullPointerException if clazz
   *         is null
   */
  public ObjRef(@NonNull final Class<T> clazz, final Serializable id, final String tag, final String uuid)
  {
    if (clazz == null)  { throw new NullPointerException("clazz"); }
    this.clazz = clazz;
    this.id = id;
    this.tag = tag;
    this.uuid = uuid;
    this.name = null;
    this.externalId = null;
  }

  /**
   * Constructor.
   * @param clazz the object class
   * @param id the object ID
   * @param tag the tag
   * @param uuid the universal ID
   * @param name the name
   * @param externalId the external ID
   * @throws NullPointerException if clazz
   *         is null
   */
  public ObjRef(@NonNull final Class<T> clazz, final Serializable id, final String tag,
                final String uuid, final String name, final String externalId)
  {
    if (clazz == null)  { throw new NullPointerException("clazz"); }
    this.clazz = clazz;
    this.id = id;
    this.tag = tag;
    this.uuid = uuid;
    this.name = name;
    this.externalId = externalId;
  }

  /**
   * Constructor.
   * @param obj the object
   */
  @SuppressWarnings("unchecked")
  public ObjRef(IntUnique obj)
  {
    // Uses the runtime class of obj, so a subclass instance gives a reference typed by that
    // subclass. A null obj throws NullPointerException here.
    this((Class<T>)obj.getClass(), obj);
  }

  /**
   * Constructor.
   * @param clazz the class
   * @param obj the object
   */
  public ObjRef(Class<T> clazz, Object obj)
  {
    // Each optional field is filled only if obj implements the matching interface. An obj that is
    // not IntUnique yields a null id.
    this(
        clazz,
        obj instanceof IntUnique      ? ((IntUnique)obj).getUnid()            : null,
        obj instanceof Taggable       ? ((Taggable)obj).getTag()              : null,
        obj instanceof Uuidable       ? ((Uuidable)obj).getUuid()             : null,
        obj instanceof Named          ? ((Named)obj).getName()                : null,
        obj instanceof ExternallyIdentified
                                      ? ((ExternallyIdentified)obj).getExternalId()  : null
    );
  }

  /**
   * Copy constructor.
   * @param src the original
   */
  public ObjRef(ObjRef src)
  {
    // Throws NullPointerException if src.clazz is null, which happens for an instance made with
    // the no-argument constructor.
    this(src.clazz, src.id, src.tag, src.uuid, src.name, src.externalId);
  }

  /**
   * Only clazz and id count, so references that differ only in tag, UUID, name or external ID are
   * equal. An exact class match is enough because the class is final.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == null)                                        { return false; }
    if (o.getClass() != ObjRef.class)                     { return false; }
    ObjRef objref = (ObjRef)o;
    return NullSafe.equals(clazz, objref.clazz) && NullSafe.equals(id, objref.id);
  }

  @Override
  public int hashCode()
  {
    // Uses the same two fields as equals, which keeps the two methods consistent.
    return NullSafe.nullSafeHashCode(clazz) + NullSafe.nullSafeHashCode(id);
  }

  @Override
  public String toString()
  {
    // For class Account, id 7 and tag "a" this gives "Account[7 - a]". A null id prints as "null".
    return String.format(
        "%s[%s%s%s%s%s]",
        clazz == null   ? "null" : clazz.getSimpleName(),
        id,
        tag == null     ? "" : " - " + tag,
        uuid == null    ? "" : " - " + uuid,
        name == null    ? "" : " - " + name,
        externalId == null
                        ? "" : " - " + externalId
    );
  }
}
// end of class ObjRef

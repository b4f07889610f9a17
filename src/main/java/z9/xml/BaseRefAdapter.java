/*
 * Turns an entity into its reference with the given function when writing, and into a new empty
 * entity when reading. A null stays null both ways.
 */
package z9.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.function.Function;
import java.util.function.Supplier;

import z9.om.IntUnique;
import z9.om.Uuidable;

/**
 * Marshals an object-model object as its reference. Unmarshalling gives an empty object that carries only the reference's
 * unid and uuid; whoever needs the whole object loads it by them.
 */
public abstract class BaseRefAdapter<R extends BaseRef, E> extends XmlAdapter<R, E> {
	private final Function<E, R> toRef;
	private final Supplier<E> empty;

	protected BaseRefAdapter(Function<E, R> toRef, Supplier<E> empty) {
		this.toRef = toRef;
		this.empty = empty;
	}

	@Override
	public R marshal(E e) {
		return e == null ? null : toRef.apply(e);
	}

	@Override
	public E unmarshal(R ref) {
		if (ref == null) {
			return null;
		}
		// Only unid and uuid are copied back, and name and tag are dropped. The empty object must
		// implement IntUnique or the cast throws ClassCastException.
		final E e = empty.get();
		((IntUnique) e).setUnid(ref.getUnid());
		if (e instanceof Uuidable) {
			((Uuidable) e).setUuid(ref.getUuid());
		}
		return e;
	}
}
